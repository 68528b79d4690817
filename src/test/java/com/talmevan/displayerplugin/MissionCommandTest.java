/*
 * Drives /dp mission through a host shared by the whole class with Steve online, checking chat
 * replies, the mission_create, mission_update, mission_remove and mission_sync payloads, and
 * missions.yml on disk. Because the host and its missions outlive each test, tests use distinct
 * mission ids and remove or clear what they create, and the last test clears before it starts.
 * Objective ids come out as obj_1, obj_2 in order of addition, and objective text keeps its
 * {variable} placeholders in the file while each player gets them resolved in periodic syncs.
 */
package com.talmevan.displayerplugin;

import static com.talmevan.displayerplugin.TestHost.messages;
import static com.talmevan.displayerplugin.TestHost.packets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /dp mission and its subcommands, missions.yml and the mission packet layouts. */
class MissionCommandTest extends SharedHostTest {

    @BeforeAll
    static void start() {
        // Steve is online for every test, so each change is pushed to him.
        host.run("join Steve");
    }

    @Test
    void createAndAddSendTheMissionAndSaveIt() throws Exception {
        // Words after the id are joined into the mission title, and a new mission goes out with
        // zero objectives and a trailing flag true.
        TestHost.Packet created = packets(host.run("/dp mission create quest1 Dragón extra"), "mission_create", "Steve").get(0);
        assertEquals("quest1", created.string());
        assertEquals("Dragón extra", created.string());
        assertEquals(0, created.readInt());
        assertTrue(created.readBoolean());
        // A second create with the same id is refused; only the first reply line is checked.
        assertEquals(List.of("§cYa existe una misión con ID 'quest1'"),
                messages(host.run("/dp mission create quest1 Otra"), "console").subList(0, 1));

        host.run("/dp mission add quest1 Mata al dragón");
        // Adding an objective resends the whole mission with mission_create: id, title, count,
        // then id, text and done flag per objective, then the trailing flag.
        List<String> out = host.run("/dp mission add quest1 Vuelve");
        TestHost.Packet mission = packets(out, "mission_create", "Steve").get(0);
        assertEquals("quest1", mission.string());
        assertEquals("Dragón extra", mission.string());
        assertEquals(2, mission.readInt());
        assertEquals("obj_1", mission.string());
        assertEquals("Mata al dragón", mission.string());
        assertFalse(mission.readBoolean());
        assertEquals("obj_2", mission.string());
        assertEquals("Vuelve", mission.string());
        assertFalse(mission.readBoolean());
        assertTrue(mission.readBoolean());
        assertEquals(0, mission.remaining());
        assertTrue(messages(out, "console").contains("§7Total objetivos: §f2"));

        // The objective is already in missions.yml once add returns.
        String saved = Files.readString(dataFolder.resolve("missions.yml"));
        assertTrue(saved.contains("id: quest1") && saved.contains("description: Mata al dragón"), saved);
        // add names an unknown mission id, and without objective text it asks for one.
        assertEquals("§cMisión no encontrada: §fnope", messages(host.run("/dp mission add nope Algo"), "console").get(0));
        assertEquals(List.of("§cDebes especificar el texto del objetivo"), messages(host.run("/dp mission add quest1"), "console"));
    }

    @Test
    void showListUpdateHideRemoveAndClear() {
        host.run("/dp mission create m2 Batalla", "/dp mission add m2 Uno", "/dp mission add m2 Dos");
        // update sends only the mission id, objective id and new state, not the whole mission; an
        // unknown objective is reported as mission.objective.
        TestHost.Packet update = packets(host.run("/dp mission update m2 obj_2 true"), "mission_update", "Steve").get(0);
        assertEquals("m2", update.string());
        assertEquals("obj_2", update.string());
        assertTrue(update.readBoolean());
        assertEquals(List.of("§cObjetivo no encontrado: §fm2.obj_9"), messages(host.run("/dp mission update m2 obj_9 true"), "console"));

        List<String> show = messages(host.run("/dp mission show m2"), "console");
        // show takes progress as completed over total, 1 of 2 giving 50.0%, and marks an open
        // objective with a red ○ and a done one with a green ✓.
        assertEquals(List.of("§6=== MISIÓN: Batalla ===", "§7ID: §fm2", "§7Objetivos: §f1/2", "§7Progreso: §f50.0%",
                "§7Objetivos:", "  §c○ §fUno", "  §a✓ §fDos"), show);
        assertTrue(messages(host.run("/dp mission list"), "console").contains("§em2 §7- §fBatalla §7(1/2 objetivos)"));
        // hide only answers with a note about visibility.
        assertTrue(messages(host.run("/dp mission hide m2"), "console").get(0).startsWith("§7Nota: La visibilidad"));

        // delete sends the id with flag false, and remove then finds no mission by that id.
        TestHost.Packet removed = packets(host.run("/dp mission delete m2"), "mission_remove", "Steve").get(0);
        assertEquals("m2", removed.string());
        assertFalse(removed.readBoolean());
        assertEquals(List.of("§cMisión no encontrada: §fm2"), messages(host.run("/dp mission remove m2"), "console"));

        host.run("/dp mission create m3 Otra");
        // clear sends one mission_remove with an empty id and flag true for all missions.
        TestHost.Packet cleared = packets(host.run("/dp mission clear"), "mission_remove", "Steve").get(0);
        assertEquals("", cleared.string());
        assertTrue(cleared.readBoolean());
        assertEquals(List.of("§7No hay misiones activas"), messages(host.run("/dp mission list"), "console"));
    }

    @Test
    void reloadSyncsTheMissionsWithTheSettingsOfMissionsYml() {
        host.run("/dp mission create m4 Ajustes");
        // reload answers with one line and pushes a full mission_sync to Steve; the loop skips
        // every mission and objective to reach the display settings written after them.
        List<String> out = host.run("/dp mission reload");
        assertEquals(List.of("§aSistema de misiones recargado"), messages(out, "console"));
        TestHost.Packet sync = packets(out, "mission_sync", "Steve").get(0);
        int missions = sync.readInt();
        for (int i = 0; i < missions; i++) {
            sync.string();
            sync.string();
            for (int objectives = sync.readInt(); objectives > 0; objectives--) {
                sync.string();
                sync.string();
                sync.readBoolean();
            }
            sync.readBoolean();
        }
        // After the missions come a flag, a position name, three ints, four colour strings, a flag
        // and a float, with nothing left over.
        assertTrue(sync.readBoolean());
        assertEquals("top_left", sync.string());
        assertEquals(10, sync.readInt());
        assertEquals(10, sync.readInt());
        assertEquals(200, sync.readInt());
        assertEquals("#80000000", sync.string());
        assertEquals("#FFFFFF", sync.string());
        assertEquals("#CCCCCC", sync.string());
        assertEquals("#00FF00", sync.string());
        assertTrue(sync.readBoolean());
        assertEquals(1.2f, sync.readFloat());
        assertEquals(0, sync.remaining());
        host.run("/dp mission remove m4");
    }

    @Test
    void objectiveVariablesAreResolvedAgainEveryTwoSecondsForEachPlayer() throws Exception {
        // Steve is made operator so the add can run as him; Alex joins with a lvl of his own, so
        // one objective text {lvl} resolves to 3 for Steve and 7 for Alex.
        host.run("join Alex", "op Steve", "/dp mission clear", "/dp var lvl create 3 --player Steve",
                "/dp var lvl create 7 --player Alex", "/dp mission create m5 Nivel", "as Steve /dp mission add m5 Nivel {lvl}");
        // After 2.2 s, past one two-second cycle, each player's latest sync shows {lvl} with that
        // player's value.
        List<String> out = host.run("wait 2.2");
        assertEquals("Nivel 3", lastSyncedObjective(out, "Steve"));
        assertEquals("Nivel 7", lastSyncedObjective(out, "Alex"));
        // Changing Steve's lvl shows in his text by the next cycle.
        host.run("/dp var lvl set 9 --player Steve");
        assertEquals("Nivel 9", lastSyncedObjective(host.run("wait 2.2"), "Steve"));
        host.run("/dp mission update m5 obj_1 true");
        // The file keeps the raw placeholder, even after an update that saves the mission again.
        assertTrue(Files.readString(dataFolder.resolve("missions.yml")).contains("description: Nivel {lvl}"));
        // The mission and Alex are removed so later tests find the shared host without them.
        host.run("/dp mission remove m5", "quit Alex");
    }

    /**
     * Takes the last mission_sync a player got, checks it holds only m5 with one objective, skips
     * the title and objective id, and returns the objective text that player sees.
     */
    private static String lastSyncedObjective(List<String> out, String player) {
        List<TestHost.Packet> syncs = packets(out, "mission_sync", player);
        TestHost.Packet sync = syncs.get(syncs.size() - 1);
        assertEquals(1, sync.readInt());
        assertEquals("m5", sync.string());
        sync.string();
        assertEquals(1, sync.readInt());
        sync.string();
        return sync.string();
    }
}
