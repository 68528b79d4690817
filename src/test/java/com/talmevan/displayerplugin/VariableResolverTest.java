/*
 * Checks the order in which placeholders in shown texts are resolved. A player variable wins over
 * a global of the same name, and a global wins over a built-in value such as player_name. Unknown
 * names and empty braces stay as written. shown() sends one /dp show and returns the packet's
 * second string, the text after its id.
 */
package com.talmevan.displayerplugin;

import static com.talmevan.displayerplugin.TestHost.packets;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The order in which {names} are looked up when a text is shown to a player. */
class VariableResolverTest {

    @TempDir
    Path dataFolder;

    private static String shown(TestHost host, String player, String text) {
        TestHost.Packet packet = packets(host.run("/dp show " + player + " t 50 50 1 true true " + text), "display_text", player).get(0);
        packet.string();
        return packet.string();
    }

    @Test
    void playerVariablesShadowGlobalsWhichShadowBuiltInValues() throws Exception {
        try (TestHost host = new TestHost(dataFolder)) {
            host.run("join Steve", "join Alex", "/dp var rank create oro", "/dp var rank create plata --player Steve",
                    "/dp var player_name create Global");
            assertEquals("plata", shown(host, "Steve", "{rank}"));
            assertEquals("oro Global", shown(host, "Alex", "{rank} {player_name}"));
            host.run("/dp var player_name delete");
            // Once the shadowing global is deleted, the built-in names match regardless of case.
            assertEquals("Alex SURVIVAL world {nada} {}", shown(host, "Alex", "{PLAYER_NAME} {player_gamemode} {player_world} {nada} {}"));
        }
    }
}
