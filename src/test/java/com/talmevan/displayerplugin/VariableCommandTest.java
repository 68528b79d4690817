/*
 * Runs /dp var commands through a shared host with Steve and Alex joined, and compares the exact
 * lines sent back. It covers type inference on create, the global, --player, --me and --all
 * scopes, the value operations, listing and stats, migration of an old variables.yml, and the
 * welcome settings. console() returns the console's lines, while "as Steve" lines answer to Steve.
 * Each test uses its own variable names because the store outlives a single test.
 */
package com.talmevan.displayerplugin;

import static com.talmevan.displayerplugin.TestHost.messages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /dp var: operations on global and player variables, the special commands and the welcome settings. */
class VariableCommandTest extends SharedHostTest {

    @BeforeAll
    static void start() {
        host.run("join Steve", "op Steve", "join Alex");
    }

    private static List<String> console(String line) {
        return messages(host.run(line), "console");
    }

    @Test
    void createInfersTheTypeFromTheValueForEachScope() {
        // 5 infers integer, 1.5 infers double, and any other value becomes text.
        assertEquals(List.of("§aVariable creada: §fcoins §7= §f5 §7(global, tipo: integer)"), console("/dp var coins create 5"));
        assertEquals(List.of("§aVariable creada: §fratio §7= §f1.5 §7(global, tipo: double)"), console("/dp var ratio create 1.5"));
        assertEquals(List.of("§aVariable creada: §fmotd §7= §fhola §7(global, tipo: text)"), console("/dp var motd create hola"));
        // Creating a name that already exists fails, with the same message whatever the new value.
        assertEquals(List.of("§cError al crear la variable. ¿Ya existe?"), console("/dp var coins create 6"));
        assertEquals(List.of("§aVariable creada: §flvl §7= §f1 §7(jugador Alex, tipo: integer)"),
                console("/dp var lvl create 1 --player Alex"));
        // --me takes the owner from the sender, so it works as Steve and is refused from the
        // console.
        assertEquals(List.of("§aVariable creada: §flvl §7= §f2 §7(jugador Steve, tipo: integer)"),
                messages(host.run("as Steve /dp var lvl create 2 --me"), "Steve"));
        assertEquals(List.of("§cEl flag --me solo puede ser usado por jugadores"), console("/dp var x create 1 --me"));
        // --all creates the variable once for each of the two joined players.
        assertEquals(List.of("§aOperación §fcreate §acompletada para §f2 §ajugadores"), console("/dp var hp create 20 --all"));
        assertEquals(List.of("§cUso: /dp var y create <valor> [--player <jugador> | --me | --all]"), console("/dp var y create"));
    }

    @Test
    void setGetAddSubInfoAndDeleteWorkOnTheirScope() {
        host.run("/dp var gold create 10", "/dp var gold create 1 --player Alex");
        // 10 plus 3.5 is 13.5, shown as 13 for the integer variable.
        assertEquals(List.of("§aValor agregado: §fgold §7→ §f13"), console("/dp var gold add 3.5"));
        // Alex's gold is its own variable: 1 minus 2 gives -1, and the global gold is not touched.
        assertEquals(List.of("§aValor restado: §fgold §7→ §f-1"), console("/dp var gold sub 2 --player Alex"));
        assertEquals(List.of("§aVariable actualizada: §fgold §7= §f40"), console("/dp var gold set 40"));
        // A non-numeric set fails on the integer variable, while add rejects the non-numeric
        // amount with a message of its own.
        assertEquals(List.of("§cVariable no encontrada o error al actualizar."), console("/dp var gold set mucho"));
        assertEquals(List.of("§cLa cantidad debe ser un número válido."), console("/dp var gold add mucho"));
        assertEquals(List.of("§aVariable §fgold §a(global): §f40"), console("/dp var gold get"));
        assertEquals(List.of("§aVariable §fgold §a(jugador Alex): §f-1"), console("/dp var gold get --player Alex"));
        List<String> info = console("/dp var gold info --player Alex");
        assertEquals("§6=== Información de Variable ===", info.get(0));
        assertTrue(info.contains("§7Tipo: §finteger") && info.contains("§7Propietario: §fAlex"), info.toString());
        // Deleting the global gold leaves Alex's player gold in place, as the next two lines
        // check.
        assertEquals(List.of("§aVariable eliminada: §fgold"), console("/dp var gold delete"));
        assertEquals(List.of("§cVariable no encontrada."), console("/dp var gold get"));
        assertEquals(List.of("§aVariable §fgold §a(jugador Alex): §f-1"), console("/dp var gold get --player Alex"));
        assertEquals("§cOperación desconocida: §fmul", console("/dp var gold mul 2").get(0));
    }

    @Test
    void listStatsAndReloadReachTheirHandlers() {
        host.run("/dp var listed create 1", "/dp var mine create abc --player Alex");
        assertTrue(console("/dp var list").contains("§flisted§7: §f1 §7(integer) §a✓"));
        List<String> alex = console("/dp var list --player Alex");
        assertEquals("§6=== Variables de Jugador: Alex ===", alex.get(0));
        assertTrue(alex.contains("§fmine§7: §fabc §7(text) §a✓"), alex.toString());
        // The stats count line is the second one printed.
        assertTrue(console("/dp var stats").get(1).startsWith("Variables - Global: "));
        assertEquals("§aConfiguración de variables recargada correctamente.", console("/dp var reload").get(0));
        assertEquals("§6=== Sistema de Variables Simplificado ===", console("/dp var").get(0));
    }

    @Test
    void migrateMovesOldEntriesIntoTheStorageWithABackup() throws Exception {
        // The old file keys each entry by scope, owner and name. The global and player entries are
        // the two migrated and later readable, while the session entry and the typeless broken
        // entry are the two skipped.
        Files.writeString(dataFolder.resolve("variables.yml"), String.join("\n",
                "variables:",
                "  global:old_gold:",
                "    type: int",
                "    value: 7",
                "  player:Alex:old_gem:",
                "    type: string",
                "    value: rojo",
                "  session:tmp:",
                "    type: int",
                "    value: '1'",
                "  broken:",
                "    value: x",
                ""));
        List<String> out = console("/dp var migrate");
        assertEquals("§6=== Iniciando Migración del Sistema de Variables ===", out.get(0));
        // The result lines are printed only after some time has passed, so a 0.5 s wait collects
        // them.
        List<String> result = console("wait 0.5");
        assertEquals(List.of("§a✅ Migración completada exitosamente!", "§7• Variables migradas: §f2",
                "§7• Variables omitidas: §f2", "§7• Variables fallidas: §f0"), result.subList(0, 4));
        assertEquals(List.of("§aVariable §fold_gold §a(global): §f7"), console("/dp var old_gold get"));
        assertEquals(List.of("§aVariable §fold_gem §a(jugador Alex): §frojo"), console("/dp var old_gem get --player Alex"));
        // Migration leaves exactly one entry in its backup folder.
        try (var backups = Files.list(dataFolder.resolve("migration_backup"))) {
            assertEquals(1, backups.count());
        }
    }

    @Test
    void welcomeSubcommandsChangeTheConfigAndTheWelcomeVariables() throws Exception {
        // These welcome variables, with welcome_enabled off, are what welcome migrate later copies
        // into config.yml.
        host.run("/dp var welcome_enabled create off", "/dp var welcome_message create x");
        assertEquals("§aSistema de bienvenida §lactivado§a.", console("/dp var welcome enable").get(0));
        host.run("/dp killfeed reload");
        assertEquals("§aMensaje de bienvenida actualizado:", console("/dp var welcome message Hola {player_name}").get(0));
        assertEquals("§aDelay de bienvenida establecido en §f2 §asegundos.", console("/dp var welcome delay 2").get(0));
        // The delay must lie between 0 and 60 seconds, so 61 is rejected.
        assertEquals(List.of("§cEl delay debe estar entre 0 y 60 segundos."), console("/dp var welcome delay 61"));
        String config = Files.readString(dataFolder.resolve("config.yml"));
        // The enable, message and delay commands are written to config.yml.
        assertTrue(config.contains("enabled: true") && config.contains("message: Hola {player_name}") && config.contains("delay: 2"), config);
        assertEquals(List.of("§6=== Configuración de Bienvenida ===", "§7Sistema de Bienvenida (Fuente: config.yml)",
                "§7Estado: §aActivado", "§7Delay: 2 segundos", "§7Mensaje: Hola {player_name}"), console("/dp var welcome info"));
        // test sends the message resolved for the sender, so {player_name} becomes Steve.
        assertEquals(List.of("§6=== Prueba de Mensaje de Bienvenida ===", "Hola Steve", "§7§oMensaje mostrado arriba es una prueba."),
                messages(host.run("as Steve /dp var welcome test"), "Steve"));

        assertEquals("§cSistema de bienvenida §ldesactivado§c.", console("/dp var welcome disable").get(0));
        assertEquals(List.of("§cEl sistema de bienvenida está desactivado."), messages(host.run("as Steve /dp var welcome test"), "Steve"));
        // migrate writes the variables into config.yml; there is no welcome_delay variable, so the delay becomes 3.
        assertEquals("§a¡Migración completada exitosamente!", console("/dp var welcome migrate").get(1));
        assertTrue(Files.readString(dataFolder.resolve("config.yml")).contains("delay: 3"));
        // A bare /dp var welcome prints its own help header.
        assertEquals("§6=== Sistema de Bienvenida ===", console("/dp var welcome").get(0));
    }
}
