/*
 * Pins the byte layout PacketUtils builds. Each string becomes a VarInt length of its UTF-8 bytes
 * followed by those bytes, and a null string is written as an empty one. The text packet writes
 * two strings, three big-endian doubles and two booleans, in that order. The readString helper
 * decodes only single-byte lengths, which is enough for the short strings used here.
 */
package com.talmevan.displayerplugin.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PacketUtilsTest {

    @Test
    void stringPacketPrefixesEachStringWithItsUtf8ByteLength() throws IOException {
        // é is two bytes in UTF-8, so the prefix is 2, not the char count of 1.
        assertArrayEquals(new byte[] {2, (byte) 0xC3, (byte) 0xA9}, PacketUtils.createStringPacket("é"));
        // The null argument is written as a zero length with no bytes after it.
        assertArrayEquals(new byte[] {1, 'a', 0}, PacketUtils.createStringPacket("a", null));
        assertArrayEquals(new byte[0], PacketUtils.createStringPacket());
    }

    @Test
    void lengthPrefixIsAVarInt() throws IOException {
        // 127 is the largest length that fits in one VarInt byte: one prefix byte plus 127 bytes
        // gives 128.
        byte[] small = PacketUtils.createStringPacket("x".repeat(127));
        assertEquals(128, small.length);
        assertEquals(0x7F, small[0]);

        // 300 is 256 + 44: the low seven bits, 0x2C, with the continue bit set give 0xAC, then 300
        // >> 7 = 2, so the text starts at index 2 and the total is 2 + 300.
        byte[] large = PacketUtils.createStringPacket("x".repeat(300));
        assertEquals(302, large.length);
        assertEquals((byte) 0xAC, large[0]);
        assertEquals(0x02, large[1]);
        assertEquals('x', large[2]);
    }

    @Test
    void textPacketWritesFieldsInWireOrder() throws IOException {
        byte[] packet = PacketUtils.createTextPacket("t1", "Hé", 12.5, -3.0, 1.5, true, false);
        // 1 + 2 for t1, 1 + 3 for Hé with its two-byte é, 8 for each double and 1 for each boolean
        // give 33 bytes.
        assertEquals(1 + 2 + 1 + 3 + 3 * 8 + 2, packet.length);

        // DataInputStream reads a double as eight big-endian bytes and a boolean as one byte, so
        // each read checks that field's encoding.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
        assertEquals("t1", readString(in));
        assertEquals("Hé", readString(in));
        assertEquals(12.5, in.readDouble());
        assertEquals(-3.0, in.readDouble());
        assertEquals(1.5, in.readDouble());
        assertTrue(in.readBoolean());
        assertFalse(in.readBoolean());
        // No bytes may remain after the last boolean.
        assertEquals(0, in.available());
    }

    private static String readString(DataInputStream in) throws IOException {
        // Reads the length as one unsigned byte, which matches a VarInt only below 128.
        byte[] bytes = new byte[in.readUnsignedByte()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
