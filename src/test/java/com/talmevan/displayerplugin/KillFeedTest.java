/*
 * Checks the kill feed from both ends: /dp killfeed subcommands and player deaths produce
 * killfeed_create and killfeed_remove payloads for online players, which the tests decode field by
 * field. Each test builds its own host on a temporary folder with Steve and Alex online, and some
 * rewrite config.yml on disk and reload to change limits. Entries drop out once their lifetime
 * runs out, the oldest goes once max-entries is exceeded, and the enabled state is written back to
 * config.yml.
 */
package com.talmevan.displayerplugin;

import static com.talmevan.displayerplugin.TestHost.messages;
import static com.talmevan.displayerplugin.TestHost.packets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /dp killfeed, player deaths and the kill feed packet layout. */
class KillFeedTest {

    @TempDir
    Path dataFolder;
    TestHost host;

    @BeforeEach
    void start() throws Exception {
        host = new TestHost(dataFolder);
        // Both players are online in every test, so entries reach each of them and either can be a
        // victim.
        host.run("join Steve", "join Alex");
    }

    @AfterEach
    void stop() {
        host.close();
    }

    /** The fields of one killfeed_create payload, in wire order. */
    private static List<Object> entry(TestHost.Packet packet) {
        // Thirteen fields in wire order: id, killer, victim, weapon and icon strings, a long
        // timestamp, a kind string, three doubles, two strings and a final int.
        return List.of(packet.string(), packet.string(), packet.string(), packet.string(), packet.string(),
                packet.readLong(), packet.string(), packet.readDouble(), packet.readDouble(), packet.readDouble(),
                packet.string(), packet.string(), packet.readInt());
    }

    @Test
    void commandsCreateEntriesForAllPlayersThatExpireAfterTheirDuration() {
        // The time taken before the command bounds the entry's timestamp from below.
        long before = System.currentTimeMillis();
        List<String> out = host.run("/dp killfeed kill Steve Alex Bow");
        assertEquals(List.of("§aKill registrado: §fSteve §7→ §fAlex §7(Bow)"), messages(out, "console"));
        List<Object> kill = entry(packets(out, "killfeed_create", "Alex").get(0));
        assertTrue(((String) kill.get(0)).startsWith("kill_"));
        // Bow gets the bow icon, as CommandUtils.getWeaponIcon gives.
        assertEquals(List.of("Steve", "Alex", "Bow", "🏹"), kill.subList(1, 5));
        assertTrue((long) kill.get(5) >= before);
        // A command kill comes out with kind "normal", first double 75.0, colour #FFFFFF and a
        // final int of 6.
        assertEquals(List.of("normal", 75.0, 15.0, 1.0, "classic", "#FFFFFF", 6), kill.subList(6, 13));

        List<Object> death = entry(packets(host.run("/dp killfeed death Alex Lava"), "killfeed_create", "Steve").get(0));
        // A death has an empty killer and the skull icon, with kind "death" and colour #FF6B6B.
        assertEquals(List.of("", "Alex", "Lava", "☠"), death.subList(1, 5));
        assertEquals(List.of("death", "#FF6B6B"), List.of(death.get(6), death.get(11)));

        // custom takes killer, victim, weapon, icon and kind from its arguments as given, and this
        // entry carries 85.0, "modern" and 8 where the kill had 75.0, "classic" and 6.
        List<Object> custom = entry(packets(host.run("/dp killfeed custom Zed Bob Hacha X pro"), "killfeed_create", "Steve").get(0));
        assertEquals(List.of("Zed", "Bob", "Hacha", "X"), custom.subList(1, 5));
        assertEquals(List.of("pro", 85.0, 15.0, 1.0, "modern", "#FFFFFF", 8), custom.subList(6, 13));

        // Bob is not online, so the kill is refused and no entry added, leaving the three above.
        assertEquals(List.of("§cJugador víctima no encontrado: §fBob"), messages(host.run("/dp killfeed kill Steve Bob"), "console"));
        assertEquals(3, host.plugin.getKillFeedManager().getActiveEntries().size());
        // After 7.2 s the two entries whose final int is 6 are gone and the one with 8 remains, so
        // that int is the lifetime in seconds.
        host.run("wait 7.2");
        assertEquals(List.of("§fEstado: ACTIVADO, entradas activas: 1, máximo: 8"),
                messages(host.run("/dp killfeed stats"), "console").subList(1, 2));
    }

    @Test
    void theOldestEntryIsRemovedPastMaxEntries() throws Exception {
        // max-entries is lowered to 2 in the file on disk, and reload reads it back, reporting 0
        // active and a maximum of 2.
        Path config = dataFolder.resolve("config.yml");
        Files.writeString(config, Files.readString(config).replace("max-entries: 8", "max-entries: 2"));
        assertEquals("§fEstado: ACTIVADO, entradas activas: 0, máximo: 2", messages(host.run("/dp killfeed reload"), "console").get(1));
        String first = entry(packets(host.run("/dp killfeed death Alex Uno"), "killfeed_create", "Steve").get(0)).get(0).toString();
        // The short waits put each entry at a different time, so one of them is clearly the
        // oldest.
        host.run("wait 0.01", "/dp killfeed death Alex Dos", "wait 0.01");
        List<String> out = host.run("/dp killfeed death Alex Tres");
        // The third entry passes the limit of 2, and the first entry's id goes out in
        // killfeed_remove with the flag false, in contrast to clear's true.
        TestHost.Packet removed = packets(out, "killfeed_remove", "Steve").get(0);
        assertEquals(first, removed.string());
        assertFalse(removed.readBoolean());
        // list gives three lines here, none of them naming the removed id.
        List<String> list = messages(host.run("/dp killfeed list"), "console");
        assertEquals(3, list.size());
        assertTrue(list.stream().noneMatch(line -> line.contains(first)));
    }

    @Test
    void clearDisableEnableAndToggleAreSavedAndObeyed() throws Exception {
        host.run("/dp killfeed death Alex Lava");
        // clear sends an empty id with the flag true to drop every entry at once.
        TestHost.Packet cleared = packets(host.run("/dp killfeed clear"), "killfeed_remove", "Steve").get(0);
        assertEquals("", cleared.string());
        assertTrue(cleared.readBoolean());
        assertEquals(List.of("§7No hay entradas activas en el KillFeed."), messages(host.run("/dp killfeed list"), "console"));

        // disable is written to config.yml and a player kill then creates no entry; toggle turns
        // it back on, saves enabled: true, and kills are sent again.
        host.run("/dp killfeed disable");
        assertTrue(Files.readString(dataFolder.resolve("config.yml")).contains("enabled: false"));
        assertTrue(packets(host.run("kill Steve Alex BOW"), "killfeed_create", "Steve").isEmpty());
        assertEquals(List.of("§aKillFeed ACTIVADO §7- Los kills ahora se mostrarán en pantalla"),
                messages(host.run("/dp killfeed toggle"), "console"));
        assertTrue(Files.readString(dataFolder.resolve("config.yml")).contains("enabled: true"));
        assertEquals(1, packets(host.run("kill Steve Alex BOW"), "killfeed_create", "Steve").size());
        // The bare killfeed command prints its help, whose third line describes kill.
        assertEquals("§e/dp killfeed kill <killer> <victim> [arma] §7- Registra un kill",
                messages(host.run("/dp killfeed"), "console").get(2));
        assertEquals(List.of("§cSubcomando desconocido. Usa §f/dp killfeed help §cpara ver la ayuda."),
                messages(host.run("/dp killfeed bogus"), "console"));
    }

    @Test
    void playerDeathsNameTheWeaponInHandOrTheCause() {
        // The killer's item decides the weapon: DIAMOND_SWORD gives "Sword" with the dagger,
        // CROSSBOW "Crossbow" with the bow, and an empty hand (AIR) "air".
        assertEquals(List.of("Steve", "Alex", "Sword", "🗡"),
                entry(packets(host.run("kill Steve Alex DIAMOND_SWORD"), "killfeed_create", "Steve").get(0)).subList(1, 5));
        assertEquals(List.of("Crossbow", "🏹"),
                entry(packets(host.run("kill Steve Alex CROSSBOW"), "killfeed_create", "Steve").get(0)).subList(3, 5));
        assertEquals("air", entry(packets(host.run("kill Steve Alex AIR"), "killfeed_create", "Steve").get(0)).get(3));

        // Death messages paired with the cause shown as weapon; "fell into lava" is expected as
        // "Fall", not "Lava", and a message matching nothing falls back to "Death".
        String[][] causes = {
                {"Alex fell from a high place", "Fall Damage"},
                {"Alex fell into lava", "Fall"},
                {"Alex tried to swim in lava", "Lava"},
                {"Alex drowned", "Drowning"},
                {"Alex was blown up by TNT", "Explosion"},
                {"Alex died", "Death"}};
        for (String[] cause : causes) {
            // Each message goes through the death line and the cause is read from the entry Steve
            // receives, with the message as the assertion label.
            List<Object> death = entry(packets(host.run("death Alex " + cause[0]), "killfeed_create", "Steve").get(0));
            assertEquals(List.of("", "Alex", cause[1], "☠"), death.subList(1, 5), cause[0]);
        }
    }
}
