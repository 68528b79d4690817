/*
 * Builds byte arrays for plugin messages. PacketBuilder wraps a DataOutputStream over an in-memory
 * buffer and writes fields in call order; build returns everything written so far. Numbers are
 * fixed-width big-endian, and strings are a VarInt byte count followed by UTF-8 bytes.
 * createTextPacket fixes a field order that the reader must follow exactly.
 */
package com.talmevan.displayerplugin.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PacketUtils {

    public static class VarIntWriter {
        /**
         * Writes 7 bits per byte, lowest group first, and sets the high bit while more bytes
         * follow. For example, 300 becomes 0xAC 0x02. The unsigned shift makes a negative value
         * end after five bytes: -1 gives 0xFF 0xFF 0xFF 0xFF 0x0F.
         */
        public static void writeVarInt(DataOutputStream dos, int value) throws IOException {
            while ((value & ~0x7F) != 0) {
                dos.writeByte((value & 0x7F) | 0x80);
                value >>>= 7;
            }
            dos.writeByte(value);
        }
    }

    public static class PacketBuilder {
        private final ByteArrayOutputStream baos;
        private final DataOutputStream dos;

        public PacketBuilder() throws IOException {
            this.baos = new ByteArrayOutputStream();
            this.dos = new DataOutputStream(baos);
        }

        public PacketBuilder writeString(String value) throws IOException {

            // A null string is sent as length 0, a single 0x00 byte, so the reader sees an empty
            // string.
            if (value == null) {
                value = "";
            }

            // The prefix counts UTF-8 bytes, not characters. "é" has length 1 but is sent as a
            // prefix of 2 followed by two bytes.
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            VarIntWriter.writeVarInt(dos, bytes.length);
            dos.write(bytes);
            return this;
        }

        public PacketBuilder writeDouble(double value) throws IOException {
            dos.writeDouble(value);
            return this;
        }

        public PacketBuilder writeBoolean(boolean value) throws IOException {
            dos.writeBoolean(value);
            return this;
        }

        public PacketBuilder writeLong(long value) throws IOException {
            dos.writeLong(value);
            return this;
        }

        /**
         * This writes a fixed 4-byte big-endian value, unlike writeVarInt, so the reader must know
         * which encoding each field uses.
         */
        public PacketBuilder writeInt(int value) throws IOException {
            dos.writeInt(value);
            return this;
        }

        public PacketBuilder writeVarInt(int value) throws IOException {
            VarIntWriter.writeVarInt(dos, value);
            return this;
        }

        public PacketBuilder writeBytes(byte[] bytes) throws IOException {
            dos.write(bytes);
            return this;
        }

        /**
         * Flushing before copying ensures all written bytes are included. build can be called more
         * than once, and each call returns a fresh copy.
         */
        public byte[] build() throws IOException {
            dos.flush();
            return baos.toByteArray();
        }

        public void close() throws IOException {
            dos.close();
            baos.close();
        }

        /**
         * The finally block closes the streams even when build throws.
         */
        public byte[] buildAndClose() throws IOException {
            try {
                return build();
            } finally {
                close();
            }
        }
    }

    /**
     * Arguments are written back to back as length-prefixed strings. With no arguments the result
     * is an empty array.
     */
    public static byte[] createStringPacket(String... strings) throws IOException {
        PacketBuilder builder = new PacketBuilder();
        try {
            for (String str : strings) {
                builder.writeString(str);
            }
            return builder.build();
        } finally {
            builder.close();
        }
    }

    /**
     * The layout is id and text as length-prefixed strings, then x, y and scale as 8-byte doubles,
     * then fade and background as one byte each. An id "a" and text "hi" give 2 + 3 + 24 + 2 = 31
     * bytes.
     */
    public static byte[] createTextPacket(String id, String text, double x, double y,
                                          double scale, boolean fade, boolean background) throws IOException {
        PacketBuilder builder = new PacketBuilder();
        try {
            builder.writeString(id)
                    .writeString(text)
                    .writeDouble(x)
                    .writeDouble(y)
                    .writeDouble(scale)
                    .writeBoolean(fade)
                    .writeBoolean(background);
            return builder.build();
        } finally {
            builder.close();
        }
    }
}
