/*
 * Starts the real plug-in in its own temporary data folder and checks, end to end through the
 * console protocol, two things: /dp help answers the console, and /dp show sends a display_text
 * packet whose text has its placeholder resolved for the joined player.
 */
package com.talmevan.displayerplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginSmokeTest {

    @TempDir
    Path dataFolder;

    @Test
    void enablesAnswersHelpAndShowsAResolvedTextToAPlayer() throws Exception {
        try (TestHost host = new TestHost(dataFolder)) {
            List<String> help = TestHost.messages(host.run("/dp help"), "console");
            assertEquals("§6=== DisplayerPlugin Help ===", help.get(0));

            // The words after the seven arguments form the text, so {player_name} must arrive as
            // Steve.
            List<String> out = host.run("join Steve", "/dp show Steve t1 50 50 1.0 true true Hola {player_name}");
            List<TestHost.Packet> texts = TestHost.packets(out, "display_text", "Steve");
            assertEquals(1, texts.size());
            TestHost.Packet text = texts.get(0);
            // Each read advances through the payload, so the first string is the id and the second
            // is the resolved text.
            assertEquals("t1", text.string());
            assertEquals("Hola Steve", text.string());
            assertTrue(TestHost.messages(out, "console").get(0).startsWith("§aTexto enviado a Steve"));
        }
    }
}
