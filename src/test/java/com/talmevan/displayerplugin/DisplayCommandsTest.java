/*
 * Drives the display-related /dp subcommands through the host shared by the class, checking the
 * chat lines each recipient gets and the fields of the display_text and remove_text packets. Steve
 * and Alex join once for the whole class, so host state such as active text ids carries from one
 * test to the next; the remove test ends by dropping every text. Packet fields are read in the
 * order they were written, and each read moves past the previous one, so the sequence of read
 * calls spells out the payload layout.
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

/** /dp help, show, remove, welcome, notify and list, with the display_text and remove_text layouts. */
class DisplayCommandsTest extends SharedHostTest {

    @BeforeAll
    static void start() {
        // Both players join before any test runs, and no test here joins or quits anyone, so "@a"
        // targets exactly these two throughout.
        host.run("join Steve", "join Alex");
    }

    @Test
    void helpAnswersBareCommandAndUnknownSubcommandIsNamed() {
        // The bare /dp answers with the same lines as /displayerplugin help, compared in full
        // below, so the alias and the default subcommand share one help text.
        List<String> bare = messages(host.run("/dp"), "console");
        assertEquals("§6=== DisplayerPlugin Help ===", bare.get(0));
        assertTrue(bare.contains("§e/displayerplugin var §7- Sistema de variables híbridas"));
        assertEquals(bare, messages(host.run("/displayerplugin help"), "console"));
        assertEquals(List.of("§cComando desconocido. Usa §f/dp help §cpara ver la ayuda."),
                messages(host.run("/dp bogus"), "console"));
    }

    @Test
    void showSendsTheResolvedColouredTextToEveryTarget() {
        // Arguments in order: target, id, x, y, scale, fade, colour, then the rest joined as the
        // text; the leading "&a" becomes "§a", the inline "#00FF00" becomes the §x sequence, and
        // {player_name} is resolved per recipient.
        List<String> out = host.run("/dp show @a t1 10 20 2.5 false #FF0000 &aHola #00FF00{player_name}");
        for (String player : List.of("Steve", "Alex")) {
            // Layout checked here: id, text, x, y, scale, fade flag, background flag.
            TestHost.Packet text = packets(out, "display_text", player).get(0);
            assertEquals("t1", text.string());
            // The text is resolved once per recipient, so Steve's packet ends in "Steve" and
            // Alex's in "Alex".
            assertEquals("§aHola §x§0§0§F§F§0§0" + player, text.string());
            assertEquals(10.0, text.readDouble());
            assertEquals(20.0, text.readDouble());
            assertEquals(2.5, text.readDouble());
            assertFalse(text.readBoolean());
            // A colour that is not a boolean leaves the background on.
            assertTrue(text.readBoolean());
            // A remaining count of zero shows the payload holds nothing past the two flags.
            assertEquals(0, text.remaining());
        }
        // The console confirmation counts the two players that "@a" resolved to.
        assertTrue(messages(out, "console").get(0).startsWith("§aTexto enviado a §f2 §ajugadores"));
    }

    @Test
    void showRefusesMissingArgumentsUnknownPlayersAndPlayersWithoutPermission() {
        // Three arguments against the eight the usage lists, so the command stops with only the
        // usage line.
        assertEquals(List.of("§cUso: /dp show <jugador|@a> <id> <x> <y> <escala> <fade> <color> <texto>"),
                messages(host.run("/dp show Steve t1 50"), "console"));
        // An unknown name resolves to no players, and the command reports the name instead of
        // sending anything.
        assertEquals(List.of("§cJugador no encontrado: Bob"),
                messages(host.run("/dp show Bob t1 50 50 1 true true Hola"), "console"));
        // Alex runs the command himself without the permission, so the refusal goes to Alex's chat
        // rather than the console, and Steve receives no packet.
        List<String> out = host.run("as Alex /dp show Steve t1 50 50 1 true true Hola");
        assertEquals(List.of("§cNo tienes permiso para usar este comando."), messages(out, "Alex"));
        assertTrue(packets(out, "display_text", "Steve").isEmpty());
    }

    @Test
    void removeSendsOneIdOrAnEmptyIdForAll() {
        // r1 is shown first so the remove has an active id to drop.
        host.run("/dp show Steve r1 50 50 1 true true Uno");
        // Removing one id sends it in remove_text and takes it off Steve's active ids.
        List<String> one = host.run("/dp remove Steve r1");
        assertEquals("r1", packets(one, "remove_text", "Steve").get(0).string());
        assertFalse(host.plugin.getPacketManager().getActiveTextIds(host.plugin.getServer().getPlayer("Steve")).contains("r1"));

        // Without an id, remove_text carries an empty string meaning all, one packet per target,
        // and the record of active texts is emptied for every player.
        List<String> all = host.run("/dp remove @a");
        for (String player : List.of("Steve", "Alex")) {
            TestHost.Packet packet = packets(all, "remove_text", player).get(0);
            assertEquals("", packet.string());
            assertEquals(0, packet.remaining());
        }
        assertTrue(host.plugin.getPacketManager().getAllActiveTextIds().isEmpty());
    }

    @Test
    void welcomeSendsTitleAndSubtitle() {
        // welcome sends two display_text packets to its one target, title first, then subtitle.
        List<TestHost.Packet> texts = packets(host.run("/dp welcome Steve"), "display_text", "Steve");
        assertEquals(2, texts.size());
        TestHost.Packet title = texts.get(0);
        assertEquals("welcome", title.string());
        assertEquals("§6¡Bienvenido a §eDisplayer§6!", title.string());
        assertEquals(50.0, title.readDouble());
        assertEquals(20.0, title.readDouble());
        assertEquals(2.0, title.readDouble());
        TestHost.Packet subtitle = texts.get(1);
        assertEquals("subtitle", subtitle.string());
        // The subtitle's text and position are read only to reach its flags: fade on, background
        // off.
        subtitle.string();
        subtitle.readDouble();
        subtitle.readDouble();
        subtitle.readDouble();
        assertTrue(subtitle.readBoolean());
        assertFalse(subtitle.readBoolean());
    }

    @Test
    void notifyColoursTheMessageByType() {
        // The word after the message picks its colour: warning gives §e, no word gives §b, and an
        // unrecognised word gives §f; the warning sits at 50, 80 with scale 1.5.
        TestHost.Packet warning = packets(host.run("/dp notify Steve Cuidado warning"), "display_text", "Steve").get(0);
        assertEquals("notification", warning.string());
        assertEquals("§eCuidado", warning.string());
        assertEquals(50.0, warning.readDouble());
        assertEquals(80.0, warning.readDouble());
        assertEquals(1.5, warning.readDouble());
        TestHost.Packet plain = packets(host.run("/dp notify Steve Hola"), "display_text", "Steve").get(0);
        plain.string();
        assertEquals("§bHola", plain.string());
        // The last argument is taken as the type, not as part of the text, even when it is not a
        // known type.
        TestHost.Packet unknown = packets(host.run("/dp notify Steve Hola raro"), "display_text", "Steve").get(0);
        unknown.string();
        assertEquals("§fHola", unknown.string());
    }

    @Test
    void listNamesOnlinePlayersAndTotal() {
        // Players are listed in join order, one line each after the heading, then the total; the
        // text after each "(" is not pinned down.
        List<String> list = messages(host.run("/dp list"), "console");
        assertEquals("§6=== Jugadores Conectados ===", list.get(0));
        assertTrue(list.get(1).startsWith("§7- §fSteve §7("));
        assertTrue(list.get(2).startsWith("§7- §fAlex §7("));
        assertEquals("§7Total: §f2 §7jugadores", list.get(3));
    }
}
