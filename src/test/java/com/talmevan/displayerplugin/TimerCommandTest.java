/*
 * Drives /dp timer through a shared host with Steve joined. It reads each packet field by field in
 * the order the plug-in writes them, covering create, argument checks, per-second updates and
 * expiry, pause, resume, sync, remove and clear. Time passes only through the host's "wait
 * <seconds>" line, so expiry is tested by waiting past a timer's duration. Every timer a test
 * creates is removed or expires before that test ends, so the list, sync count and clear in other
 * tests see only their own timers.
 */
package com.talmevan.displayerplugin;

import static com.talmevan.displayerplugin.TestHost.messages;
import static com.talmevan.displayerplugin.TestHost.packets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /dp timer and its subcommands, with the timer packet layouts. */
class TimerCommandTest extends SharedHostTest {

    @BeforeAll
    static void start() {
        host.run("join Steve");
    }

    @Test
    void createSendsATimerThatLastsItsWholeDuration() {
        // 5m is 300 000 ms, the gap between the end and start longs, and the named colour red is
        // sent as #FF0000.
        List<String> out = host.run("/dp timer create boss 5m 50 80 1.5 bar red Jefe aparece");
        TestHost.Packet timer = packets(out, "timer_create", "Steve").get(0);
        assertEquals("boss", timer.string());
        assertEquals("Jefe aparece", timer.string());
        // In this layout the end time comes before the start time.
        long end = timer.readLong();
        long start = timer.readLong();
        assertEquals(300_000, end - start);
        assertEquals(50.0, timer.readDouble());
        assertEquals(80.0, timer.readDouble());
        assertEquals(1.5, timer.readDouble());
        assertEquals("bar", timer.string());
        assertEquals("#FF0000", timer.string());
        assertTrue(timer.readBoolean());
        // A remaining count of 0 shows that every field of the payload was read.
        assertEquals(0, timer.remaining());
        assertEquals("§aTimer 'boss' created for 5m", messages(out, "console").get(0));
        // The timer entry is the second line printed by list.
        assertEquals("§7- §fboss §a[ACTIVO] §7(5m) - §fJefe aparece", messages(host.run("/dp timer list"), "console").get(1));
        host.run("/dp timer remove boss");
    }

    @Test
    void createReportsEachInvalidArgument() {
        // With fewer than the eight arguments, usage is printed before any value is checked.
        assertEquals("§cUso: /dp timer create <id> <duración> <x> <y> <escala> <estilo> <color> <mensaje>",
                messages(host.run("/dp timer create boss 5m"), "console").get(0));
        // Each case breaks one argument and keeps the rest valid. The result is a one-element
        // list, so only that argument's message is printed.
        assertEquals(List.of("§cTimer ID must contain only letters, numbers, underscores and hyphens (1-64 chars)"),
                messages(host.run("/dp timer create b@d 5m 50 80 1 bar red Hola"), "console"));
        assertEquals(List.of("§cDuration must be in format: 30s, 5m, 1h, 2d"),
                messages(host.run("/dp timer create t 5x 50 80 1 bar red Hola"), "console"));
        assertEquals(List.of("§cX coordinate must be between 0 and 100"),
                messages(host.run("/dp timer create t 5m 150 80 1 bar red Hola"), "console"));
        assertEquals(List.of("§cScale must be between 0.1 and 10.0"),
                messages(host.run("/dp timer create t 5m 50 80 20 bar red Hola"), "console"));
        assertEquals(List.of("§cColor must be a valid hex color (e.g., #FF0000)"),
                messages(host.run("/dp timer create t 5m 50 80 1 bar rojo Hola"), "console"));
        // &c is accepted as a colour, so dup exists for the duplicate check that follows.
        host.run("/dp timer create dup 5m 50 80 1 bar &c Hola");
        assertEquals(List.of("§cA timer with ID 'dup' already exists"),
                messages(host.run("/dp timer create dup 5m 50 80 1 bar red Hola"), "console"));
        host.run("/dp timer remove dup");
    }

    @Test
    void timerIsUpdatedEverySecondAndExpiresAtItsEnd() {
        host.run("/dp timer create quick 1s 50 80 1 text #00FF00 Ya");
        // A 1s timer left for 2.5 s must have sent at least one update and then its expiry.
        List<String> out = host.run("wait 2.5");
        TestHost.Packet update = packets(out, "timer_update", "Steve").get(0);
        assertEquals("quick", update.string());
        update.readLong();
        // The update's boolean is false while running and true after pause, as the pause test
        // below shows.
        assertFalse(update.readBoolean());
        TestHost.Packet expired = packets(out, "timer_expired", "Steve").get(0);
        assertEquals("quick", expired.string());
        assertEquals("Ya", expired.string());
        // After the id and message eight bytes remain, the size of one long, left unread here.
        assertEquals(8, expired.remaining());
        // The printed lines are passed as the failure message so they show when the log line is
        // missing.
        assertTrue(out.contains("[log] [DisplayerPlugin] Timer expired: quick"), out.toString());
        assertEquals(List.of("§7No hay temporizadores activos"), messages(host.run("/dp timer list"), "console"));

        // Pausing at once keeps the 1s timer from expiring during the 1.5 s wait; after resume
        // another 1.5 s lets it expire.
        host.run("/dp timer create held 1s 50 80 1 text #00FF00 Fin", "/dp timer pause held");
        assertTrue(packets(host.run("wait 1.5"), "timer_expired", "Steve").isEmpty());
        host.run("/dp timer resume held");
        assertEquals("held", packets(host.run("wait 1.5"), "timer_expired", "Steve").get(0).string());
    }

    @Test
    void pauseResumeSyncRemoveAndClearSendTheirPackets() {
        host.run("/dp timer create wave 10m 50 80 1 bar blue Oleada");
        // p is accepted as a short form of pause.
        TestHost.Packet paused = packets(host.run("/dp timer p wave"), "timer_update", "Steve").get(0);
        assertEquals("wave", paused.string());
        paused.readLong();
        assertTrue(paused.readBoolean());
        // A paused timer's list line shows the paused state with its full remaining 10m.
        assertTrue(messages(host.run("/dp timer list"), "console").get(1).contains("§c[PAUSADO] §7(PAUSADO (10m))"));
        // Pausing a timer that is already paused fails.
        assertEquals(List.of("§cNo se pudo pausar el temporizador 'wave'"), messages(host.run("/dp timer pause wave"), "console"));

        TestHost.Packet resumed = packets(host.run("/dp timer resume wave"), "timer_update", "Steve").get(0);
        resumed.string();
        resumed.readLong();
        assertFalse(resumed.readBoolean());

        TestHost.Packet sync = packets(host.run("/dp timer sync Steve"), "timer_sync", "Steve").get(0);
        sync.readLong();
        // The sync payload is a long, then the timer count, then each id; wave is the only timer
        // left, so the count is 1.
        assertEquals(1, sync.readInt());
        assertEquals("wave", sync.string());
        assertEquals(List.of("§cJugador no encontrado: Bob"), messages(host.run("/dp timer sync Bob"), "console"));

        TestHost.Packet removed = packets(host.run("/dp timer remove wave"), "timer_remove", "Steve").get(0);
        assertEquals("wave", removed.string());
        // A single remove carries the id with false, while clear below sends one packet with an
        // empty id and true.
        assertFalse(removed.readBoolean());
        assertEquals(List.of("§cNo se encontró el temporizador 'wave'"), messages(host.run("/dp timer remove wave"), "console"));

        host.run("/dp timer create a1 1m 50 80 1 bar red A");
        TestHost.Packet cleared = packets(host.run("/dp timer clear"), "timer_remove", "Steve").get(0);
        assertEquals("", cleared.string());
        assertTrue(cleared.readBoolean());
    }

    @Test
    void bareTimerAndUnknownSubcommandShowHelp() {
        // A bare /dp timer and an unknown subcommand both fall back to the same help text.
        assertEquals("§6=== Displayer Timer Help ===", messages(host.run("/dp timer"), "console").get(0));
        List<String> help = messages(host.run("/dp timer bogus"), "console");
        assertEquals("§6=== Displayer Timer Help ===", help.get(0));
        assertTrue(help.contains("§7- 30s = 30 segundos, 5m = 5 minutos, 1h = 1 hora, 2d = 2 días"));
    }
}
