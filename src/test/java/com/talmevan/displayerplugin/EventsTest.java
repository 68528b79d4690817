/*
 * Exercises the join, quit, block-break and mob-kill handling, with a new host on its own
 * temporary folder for each test so no files or players are shared. Script lines for commands,
 * joins, quits, breaks, kills and waits go to host.run, whose output is filtered into chat lines
 * and packets per recipient. The break and kill tests check which materials and mobs move each
 * counter, that completing every objective pays a reward, and that further events after completion
 * pay nothing.
 */
package com.talmevan.displayerplugin;

import static com.talmevan.displayerplugin.TestHost.messages;
import static com.talmevan.displayerplugin.TestHost.packets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What joins, quits, broken logs and killed mobs do. */
class EventsTest {

    @TempDir
    Path dataFolder;
    TestHost host;

    @BeforeEach
    void start() throws Exception {
        // A fresh host on a fresh folder keeps saved variables, missions and online players from
        // leaking between tests.
        host = new TestHost(dataFolder);
    }

    @AfterEach
    void stop() {
        host.close();
    }

    /**
     * Reads a player variable's current value straight from the variable manager instead of
     * through command output.
     */
    private String value(String variable, String player) {
        return host.plugin.getVariableManager().getPlayerVariable(variable, player).getValue();
    }

    @Test
    void joiningPlayerGetsTheWelcomeAfterItsDelayAndWhatOthersSee() {
        // The welcome is given a one-second delay and enabled before Alex joins; a timer, a
        // mission and a death entry already exist so the join has something to sync.
        host.run("/dp var welcome message Hola {player_name}", "/dp var welcome delay 1", "/dp var welcome enable",
                "join Steve", "/dp timer create boss 5m 50 80 1 bar red Jefe", "/dp mission create m1 Ruta",
                "/dp killfeed death Steve Lava");
        List<String> join = host.run("join Alex");
        // Nothing reaches Alex's chat at join time, since the welcome waits for its delay.
        assertTrue(messages(join, "Alex").isEmpty());
        // The timer sync starts with a long this test skips, then the timer count and each timer's
        // id.
        TestHost.Packet timers = packets(join, "timer_sync", "Alex").get(0);
        timers.readLong();
        assertEquals(1, timers.readInt());
        assertEquals("boss", timers.string());
        TestHost.Packet missions = packets(join, "mission_sync", "Alex").get(0);
        assertEquals(1, missions.readInt());
        assertEquals("m1", missions.string());
        TestHost.Packet feed = packets(join, "killfeed_sync", "Alex").get(0);
        // The kill feed sync counts its entries with a varInt, unlike the int of the timer and
        // mission syncs, and an entry made by the death command has an id starting with "death_".
        assertEquals(1, feed.varInt());
        assertTrue(feed.string().startsWith("death_"));

        // After waiting 1.3 s, past the one-second delay, the welcome arrives with {player_name}
        // resolved to Alex.
        assertEquals(List.of("Hola Alex"), messages(host.run("wait 1.3"), "Alex"));
    }

    @Test
    void quittingPlayerLosesItsTextsAndKeepsItsSavedVariables() {
        host.run("join Steve", "/dp var coins create 4 --player Steve", "/dp show Steve t1 50 50 1 true true Hola");
        // Quitting drops the player's active texts and unloads its variables from memory, but they
        // are saved first, so rejoining reads coins back as 4.
        host.run("quit Steve");
        assertTrue(host.plugin.getPacketManager().getAllActiveTextIds().isEmpty());
        assertTrue(host.plugin.getVariableManager().getPlayerVariables("Steve").isEmpty());
        host.run("join Steve");
        assertEquals(List.of("§aVariable §fcoins §a(jugador Steve): §f4"),
                messages(host.run("/dp var coins get --player Steve"), "console"));
    }

    @Test
    void brokenLogsCountAndCompleteTheWoodQuestWithItsReward() {
        // wood_collector with its single objective obj_1 is created so the completion has a
        // mission to update; the target of 2 is a global variable while the count and money are
        // per player.
        host.run("join Steve", "/dp var player_wood_collected create 0 --player Steve",
                "/dp var player_money create 0 --player Steve", "/dp var wood_quest_target create 2",
                "/dp mission create wood_collector Madera", "/dp mission add wood_collector Recoge");
        // One log counts one and the sword counts nothing, leaving the count one short of the
        // target, so no mission update is sent.
        List<String> first = host.run("break Steve OAK_LOG", "break Steve DIAMOND_SWORD");
        assertEquals("1", value("player_wood_collected", "Steve"));
        assertTrue(packets(first, "mission_update", "Steve").isEmpty());

        // A log of another wood type also counts; reaching 2 marks obj_1 done, sends both
        // congratulation lines to Steve and adds 500 to money.
        List<String> second = host.run("break Steve SPRUCE_LOG");
        assertEquals("2", value("player_wood_collected", "Steve"));
        TestHost.Packet update = packets(second, "mission_update", "Steve").get(0);
        assertEquals("wood_collector", update.string());
        assertEquals("obj_1", update.string());
        assertTrue(update.readBoolean());
        assertEquals(List.of("§a§l¡Felicidades! §r§aHas completado la misión 'Recolector de Madera'",
                "§e§l+500 monedas §r§ecomo recompensa!"), messages(second, "Steve"));
        assertEquals("500", value("player_money", "Steve"));
        // Another log after completion brings no message and money stays 500, so the reward is
        // paid once.
        assertTrue(messages(host.run("break Steve OAK_LOG"), "Steve").isEmpty());
        assertEquals("500", value("player_money", "Steve"));
    }

    @Test
    void mobKillsCountAndBothTargetsCompleteTheKillQuest() {
        // Zombie kills run against a target of 2 and skeleton kills against 1; money starts at 10
        // so the reward shows as an addition, 10 + 1000 = 1010.
        host.run("join Steve", "/dp var player_zombie_kills create 0 --player Steve",
                "/dp var player_skeleton_kills create 0 --player Steve", "/dp var player_money create 10 --player Steve",
                "/dp var zombie_quest_target create 2", "/dp var skeleton_quest_target create 1",
                "/dp mission create first_kills Batallas", "/dp mission add first_kills Zombis",
                "/dp mission add first_kills Esqueletos");
        // A wither skeleton counts as a skeleton and reaches its target of 1, marking obj_2, but
        // obj_1 is still open so no completion message is sent.
        List<String> skeleton = host.run("mobkill Steve WITHER_SKELETON");
        assertEquals("1", value("player_skeleton_kills", "Steve"));
        TestHost.Packet skeletonUpdate = packets(skeleton, "mission_update", "Steve").get(0);
        assertEquals("first_kills", skeletonUpdate.string());
        assertEquals("obj_2", skeletonUpdate.string());
        assertTrue(messages(skeleton, "Steve").isEmpty());

        // A husk counts as a zombie.
        host.run("mobkill Steve HUSK");
        assertEquals("1", value("player_zombie_kills", "Steve"));
        // The second zombie marks obj_1, and with both objectives done the mission completes and
        // pays 1000.
        List<String> zombie = host.run("mobkill Steve ZOMBIE");
        assertEquals("2", value("player_zombie_kills", "Steve"));
        TestHost.Packet update = packets(zombie, "mission_update", "Steve").get(0);
        update.string();
        assertEquals("obj_1", update.string());
        assertEquals("§a§l¡Excelente! §r§aHas completado la misión 'Primeras Batallas'", messages(zombie, "Steve").get(0));
        assertEquals("1010", value("player_money", "Steve"));
        // Kills after completion send no message and leave money at 1010.
        assertTrue(messages(host.run("mobkill Steve ZOMBIE", "mobkill Steve SKELETON"), "Steve").isEmpty());
        assertEquals("1010", value("player_money", "Steve"));
    }
}
