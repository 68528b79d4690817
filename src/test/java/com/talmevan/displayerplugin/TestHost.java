package com.talmevan.displayerplugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;

import host.ConsoleHost;

/**
 * The real plug-in, loaded from plugin.yml by the console host of stubs/, with what it prints
 * collected for the assertions.
 */
final class TestHost implements AutoCloseable {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final ConsoleHost host;
    final Path dataFolder;
    final Main plugin;

    TestHost(Path dataFolder) throws Exception {
        this.dataFolder = dataFolder;
        host = new ConsoleHost(dataFolder.toFile(), new PrintStream(printed, true, StandardCharsets.UTF_8));
        plugin = (Main) host.start();
    }

    /** Runs the lines of the console protocol and returns what was printed meanwhile. */
    List<String> run(String... lines) {
        int before = all().size();
        for (String line : lines) {
            host.handle(line);
        }
        List<String> all = all();
        return all.subList(before, all.size());
    }

    List<String> all() {
        synchronized (printed) {
            return List.of(printed.toString(StandardCharsets.UTF_8).split("\n"));
        }
    }

    /** The texts that one receiver ("console" or a player name) got. */
    static List<String> messages(List<String> out, String receiver) {
        String prefix = "[" + receiver + "] ";
        return out.stream().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length())).toList();
    }

    /** The payloads sent on a channel ("timer_create" for displayer:timer_create) to a player. */
    static List<Packet> packets(List<String> out, String channel, String player) {
        String prefix = "[packet displayer:" + channel + " -> " + player + "] ";
        return out.stream().filter(l -> l.startsWith(prefix))
                .map(l -> new Packet(HexFormat.of().parseHex(l.substring(l.indexOf(": ") + 2))))
                .toList();
    }

    @Override
    public void close() {
        host.stop();
    }

    /** Reads a payload in the plug-in's wire layout: VarInt-prefixed UTF-8 strings, big-endian numbers. */
    static final class Packet {
        private final DataInputStream in;

        Packet(byte[] bytes) {
            this.in = new DataInputStream(new ByteArrayInputStream(bytes));
        }

        int varInt() {
            int value = 0;
            for (int shift = 0; ; shift += 7) {
                int b = u(in::readUnsignedByte);
                value |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) {
                    return value;
                }
            }
        }

        String string() {
            byte[] data = new byte[varInt()];
            u(() -> { in.readFully(data); return 0; });
            return new String(data, StandardCharsets.UTF_8);
        }

        double readDouble() { return u(in::readDouble); }
        long readLong() { return u(in::readLong); }
        int readInt() { return u(in::readInt); }
        float readFloat() { return u(in::readFloat); }
        boolean readBoolean() { return u(in::readBoolean); }

        int remaining() {
            return u(in::available);
        }

        private interface Read<T> {
            T get() throws IOException;
        }

        private static <T> T u(Read<T> read) {
            try {
                return read.get();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
