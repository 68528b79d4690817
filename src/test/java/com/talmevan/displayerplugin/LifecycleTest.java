/*
 * Starts hosts on a temporary data folder and checks what enabling creates on disk and in the
 * messenger, what closing the host unregisters and logs, and what a second host on the same folder
 * reads back. The restart test runs two hosts one after the other on one folder, so the second
 * knows only what the first wrote to files.
 */
package com.talmevan.displayerplugin;

import static com.talmevan.displayerplugin.TestHost.messages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.talmevan.displayerplugin.utils.DisplayerConstants;

import org.bukkit.plugin.messaging.Messenger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Enable, disable, and what a restart keeps. */
class LifecycleTest {

    @TempDir
    Path dataFolder;

    @Test
    void enableCreatesTheDataFilesAndChannelsAndDisableDropsThem() throws Exception {
        Messenger messenger;
        TestHost host = new TestHost(dataFolder);
        // Closing the host at the end of the try disables the plugin; the messenger is kept
        // outside so channels can be checked after the close.
        try (host) {
            for (String file : List.of("config.yml", "missions.yml", "variables.yml")) {
                assertTrue(Files.isRegularFile(dataFolder.resolve(file)), file);
            }
            assertTrue(Files.isDirectory(dataFolder.resolve("variables/players")));
            assertTrue(Files.readString(dataFolder.resolve("config.yml")).contains("max-entries: 8"));
            messenger = host.plugin.getServer().getMessenger();
            // Every channel in ALL_CHANNELS is registered for outgoing messages while the plugin
            // is enabled.
            for (String channel : DisplayerConstants.ALL_CHANNELS) {
                assertTrue(messenger.isOutgoingChannelRegistered(host.plugin, channel), channel);
            }
        }
        // After the close none of the channels stays registered, and the disable line appears in
        // the log.
        assertTrue(DisplayerConstants.ALL_CHANNELS.stream().noneMatch(c -> messenger.isOutgoingChannelRegistered(host.plugin, c)));
        assertTrue(host.all().contains("[log] [DisplayerPlugin] DisplayerPlugin has been disabled!"));
    }

    @Test
    void variablesAndMissionsAreKeptAcrossARestart() throws Exception {
        try (TestHost host = new TestHost(dataFolder)) {
            // The stop comes at once, long before the storage's 30 s batch.
            host.run("join Steve", "/dp var coins create 5", "/dp var lvl create 3 --player Steve",
                    "/dp mission create quest1 Dragón", "/dp mission add quest1 Mata al dragón",
                    "/dp mission update quest1 obj_1 true");
            // A player file that fails to save keeps its changes for the next save, the one at the stop.
            Path steve = dataFolder.resolve("variables/players/Steve.json");
            // After the forced save the file is deleted, so its presence after close can only come
            // from the save at shutdown.
            Files.writeString(steve, "{");
            host.plugin.getVariableManager().forceSave();
            Files.delete(steve);
        }
        // Global variables land in variables/global.json, player ones in
        // variables/players/<name>.json.
        assertTrue(Files.readString(dataFolder.resolve("variables/global.json")).contains("\"coins\""));
        assertTrue(Files.isRegularFile(dataFolder.resolve("variables/players/Steve.json")));

        try (TestHost host = new TestHost(dataFolder)) {
            // The second host reads the global coins with no one online, while Steve's lvl is read
            // only after Steve joins, since joining loads a player's variables.
            assertEquals(List.of("§aVariable §fcoins §a(global): §f5"), messages(host.run("/dp var coins get"), "console"));
            assertEquals(List.of("§aVariable §flvl §a(jugador Steve): §f3"),
                    messages(host.run("join Steve", "/dp var lvl get --player Steve"), "console"));
            // The mission and its completed objective come back from missions.yml, counted 1/1 and
            // marked ✓.
            assertEquals(List.of("§6=== MISIONES ACTIVAS ===", "§equest1 §7- §fDragón §7(1/1 objetivos)", "  §a✓ §7Mata al dragón"),
                    messages(host.run("/dp mission list"), "console"));
        }
    }
}
