/*
 * Routes the displayerplugin command's subcommands and suggests tab completions for them.
 * onCommand lowercases the first argument and either handles it here (show, remove, welcome,
 * notify, list) or strips it and forwards the rest to one of four nested CommandBase handlers that
 * the constructor builds once and reuses. The local handlers share one pattern: a permission
 * check, then an argument check, then target lookup through getTargetPlayers, where "@a" means
 * everyone online. They then call the plugin's PacketManager once per target and report a count or
 * a single name back to the sender. onTabComplete follows the same routing, handing nested
 * subcommands their own argument slice.
 */
package com.talmevan.displayerplugin.commands;

import com.talmevan.displayerplugin.Main;
import com.talmevan.displayerplugin.utils.DisplayerConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Main command handler for DisplayerPlugin
 * 
 */
public class DisplayerPluginCommand extends CommandBase {

    /**
     * Nested handlers for the delegated subcommands. Each is created in the constructor with the
     * same plugin and kept for the life of this executor, so any state they hold persists across
     * invocations.
     */
    private final TimerCommand timerCommand;
    private final MissionCommand missionCommand;
    private final KillFeedCommand killFeedCommand;
    private final VariableCommand variableCommand;

    /**
     * Builds every nested handler up front, so dispatch and tab completion never construct them
     * per call.
     */
    public DisplayerPluginCommand(Main plugin) {
        super(plugin);
        this.timerCommand = new TimerCommand(plugin);
        this.missionCommand = new MissionCommand(plugin);
        this.killFeedCommand = new KillFeedCommand(plugin);
        this.variableCommand = new VariableCommand(plugin);
    }

    /**
     * Local handlers always end in return true, which stops Bukkit from printing the plugin.yml
     * usage text. Delegated subcommands return whatever the nested handler returns.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            showHelp(sender);
            return true;
        }

        // Lowercasing makes routing case-insensitive, so "SHOW" and "Show" both reach handleShow.
        // Only args[0] is lowercased; the other arguments keep their case.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "help":
                showHelp(sender);
                break;
            case "show":
                handleShow(sender, args);
                break;
            case "remove":
                handleRemove(sender, args);
                break;
            case "welcome":
                handleWelcome(sender, args);
                break;
            case "notify":
                handleNotify(sender, args);
                break;
            case "list":
                handleList(sender);
                break;
            case "timer":
                return handleTimer(sender, command, label, args);
            case "mission":
                return handleMission(sender, command, label, args);
            case "killfeed":
                return handleKillFeed(sender, command, label, args);
            case "var":
                return handleVariable(sender, command, label, args);
            default:
                // The message uses the typed label rather than the registered name, so a player
                // using an alias is pointed to help under that same alias.
                sender.sendMessage("§cComando desconocido. Usa §f/" + label + " help §cpara ver la ayuda.");
                break;
        }

        return true;
    }

    /**
     * Displays help information
     * @param sender Command sender
     */
    private void showHelp(CommandSender sender) {
        // The help header lines use the registered command name. The timer and mission help blocks
        // use the typed label instead.
        String cmdName = plugin.getCommand("displayerplugin").getName();
        sender.sendMessage("§6=== DisplayerPlugin Help ===");
        sender.sendMessage("§e/" + cmdName + " help §7- Muestra esta ayuda");
        sender.sendMessage("§e/" + cmdName + " show <jugador|@a> <id> <x> <y> <escala> <fade> <color> <texto> §7- Texto completo");
        sender.sendMessage("§e/" + cmdName + " remove <jugador|@a> [id] §7- Remueve texto(s)");
        sender.sendMessage("§e/" + cmdName + " welcome <jugador|@a> §7- Título de bienvenida");
        sender.sendMessage("§e/" + cmdName + " notify <jugador|@a> <mensaje> [tipo] §7- Muestra notificación");
        sender.sendMessage("§e/" + cmdName + " list §7- Lista jugadores conectados");
        sender.sendMessage("§e/" + cmdName + " timer §7- Comandos de temporizadores");
        sender.sendMessage("§e/" + cmdName + " mission §7- Comandos de misiones");
        sender.sendMessage("§e/" + cmdName + " killfeed §7- Comandos del KillFeed");
        sender.sendMessage("§e/" + cmdName + " var §7- Sistema de variables híbridas");
        sender.sendMessage("§bParámetros:");
        sender.sendMessage("§7- @a: Aplicar a todos los jugadores conectados");
        sender.sendMessage("§7- id: Identificador único del texto");
        sender.sendMessage("§7- x,y: Posición (0-100, default: 50)");
        sender.sendMessage("§7- escala: Tamaño del texto (0.1-10.0, default: 1.0)"); 
        sender.sendMessage("§7- fade: Efecto fade true/false (default: true)");
        sender.sendMessage("§7- color: Color de fondo (true/false o código hex, default: true)");
    }

    /**
     * Handles the show subcommand
     * @param sender Command sender
     * @param args Command arguments
     */
    private void handleShow(CommandSender sender, String[] args) {
        // The permission check runs before argument validation, so a sender without
        // displayerplugin.admin never sees the usage hint.
        if (!checkPermission(sender, "displayerplugin.admin")) {
            return;
        }

        // Formato: /dp show <jugador|@a> <id> <x> <y> <escala> <fade> <color> <texto>
        if (!validateArgs(sender, args, 9, "/dp show <jugador|@a> <id> <x> <y> <escala> <fade> <color> <texto>")) {
            return;
        }

        // The target name is kept as typed so the later "@a" test can pick the plural or the
        // single-player confirmation.
        String targetName = args[1];
        
        // Obtener jugadores objetivo
        List<Player> targets = getTargetPlayers(targetName);
        if (targets.isEmpty()) {
            sender.sendMessage("§cJugador no encontrado: " + targetName);
            return;
        }

        String id = args[2];
        // Each numeric field is passed through parseDouble with the DisplayerConstants default as
        // the second argument. The help text gives 50 for x and y and 1.0 for scale.
        double x = parseDouble(args[3], DisplayerConstants.DEFAULT_TEXT_X);
        double y = parseDouble(args[4], DisplayerConstants.DEFAULT_TEXT_Y);
        double scale = parseDouble(args[5], DisplayerConstants.DEFAULT_TEXT_SCALE);
        boolean fade = parseBoolean(args[6], true);
        // The raw color token is kept for the confirmation message. Only the boolean derived from
        // it below reaches displayText.
        String color = args[7];
        // Text assembly starts at index 8, the first token after the color argument.
        String text = buildStringFromArgs(args, 8);

        // The color token also serves as the background flag, with true as the default passed to
        // parseBoolean.
        boolean background = parseBoolean(color, true);
        
        // Enviar a todos los jugadores objetivo
        int sentCount = 0;
        for (Player target : targets) {
            // Resolve variables in text before sending
            String resolvedText = plugin.getVariableResolver().resolveVariablesAdvanced(text, target);
            plugin.getPacketManager().displayText(target, id, resolvedText, x, y, scale, fade, background);
            // sentCount counts the targets looped over, not acknowledged deliveries.
            sentCount++;
        }

        // Mensaje de confirmación
        if ("@a".equalsIgnoreCase(targetName)) {
            // %.0f rounds the coordinates and %.1f rounds the scale for display only. For example,
            // x=37.6 prints as X:38 and scale 1.25 as S:1.3, while the exact values were already
            // sent.
            sender.sendMessage(String.format("§aTexto enviado a §f%d §ajugadores: §f%s §7(ID:%s X:%.0f Y:%.0f S:%.1f F:%b C:%s)",
                    sentCount, text, id, x, y, scale, fade, color));
        } else {
            // targets is non-empty here because of the earlier isEmpty return, so get(0) has an
            // element.
            sender.sendMessage(String.format("§aTexto enviado a %s: §f%s §7(ID:%s X:%.0f Y:%.0f S:%.1f F:%b C:%s)",
                    targets.get(0).getName(), text, id, x, y, scale, fade, color));
        }
    }

    /**
     * Handles the remove subcommand
     * @param sender Command sender
     * @param args Command arguments
     */
    private void handleRemove(CommandSender sender, String[] args) {
        if (!checkPermission(sender, "displayerplugin.admin")) {
            return;
        }

        // Only the target is required; the id is optional and changes the branch below.
        if (!validateArgs(sender, args, 2, "/dp remove <jugador|@a> [id]")) {
            return;
        }

        String targetName = args[1];
        
        // Obtener jugadores objetivo
        List<Player> targets = getTargetPlayers(targetName);
        if (targets.isEmpty()) {
            sender.sendMessage("§cJugador no encontrado: " + targetName);
            return;
        }

        int affectedCount = 0;
        
        // Exactly two arguments means no id was given, so every text is removed from each target.
        // Any tokens after args[2] are ignored in the other branch.
        if (args.length == 2) {
            // Remove all texts from the target players
            for (Player target : targets) {
                plugin.getPacketManager().removeAllTexts(target);
                affectedCount++;
            }
            
            if ("@a".equalsIgnoreCase(targetName)) {
                sender.sendMessage(String.format("§aTodos los textos removidos de §f%d §ajugadores", affectedCount));
            } else {
                sender.sendMessage("§aTodos los textos removidos de " + targets.get(0).getName());
            }
        } else {
            // Remove specific text from the target players
            String id = args[2];
            for (Player target : targets) {
                // removeText is called for every target whether or not that player has the id, so
                // affectedCount is the number of targets, not the number of texts removed.
                plugin.getPacketManager().removeText(target, id);
                affectedCount++;
            }
            
            if ("@a".equalsIgnoreCase(targetName)) {
                sender.sendMessage(String.format("§aTexto '%s' removido de §f%d §ajugadores", id, affectedCount));
            } else {
                sender.sendMessage(String.format("§aTexto '%s' removido de %s", id, targets.get(0).getName()));
            }
        }
    }

    /**
     * Handles the welcome subcommand
     * @param sender Command sender
     * @param args Command arguments
     */
    private void handleWelcome(CommandSender sender, String[] args) {
        if (!checkPermission(sender, "displayerplugin.admin")) {
            return;
        }

        if (!validateArgs(sender, args, 2, "/dp welcome <jugador|@a>")) {
            return;
        }

        String targetName = args[1];
        
        // Obtener jugadores objetivo
        List<Player> targets = getTargetPlayers(targetName);
        if (targets.isEmpty()) {
            sender.sendMessage("§cJugador no encontrado: " + targetName);
            return;
        }

        int sentCount = 0;
        for (Player target : targets) {
            // The welcome title takes no extra arguments, so anything after args[1] is ignored.
            plugin.getPacketManager().showWelcomeTitle(target);
            sentCount++;
        }

        if ("@a".equalsIgnoreCase(targetName)) {
            sender.sendMessage(String.format("§aTítulo de bienvenida enviado a §f%d §ajugadores", sentCount));
        } else {
            sender.sendMessage("§aTítulo de bienvenida enviado a " + targets.get(0).getName());
        }
    }

    /**
     * Handles the notify subcommand
     * @param sender Command sender
     * @param args Command arguments
     */
    private void handleNotify(CommandSender sender, String[] args) {
        if (!checkPermission(sender, "displayerplugin.admin")) {
            return;
        }

        if (!validateArgs(sender, args, 3, "/dp notify <jugador|@a> <mensaje> [tipo]")) {
            return;
        }

        String targetName = args[1];
        
        // Obtener jugadores objetivo
        List<Player> targets = getTargetPlayers(targetName);
        if (targets.isEmpty()) {
            sender.sendMessage("§cJugador no encontrado: " + targetName);
            return;
        }

        // Only the single token args[2] becomes the message. With "/dp notify Steve hello world",
        // "world" lands in args[3] and becomes the type.
        String message = args[2];
        // With three arguments the type falls back to "info". A fourth token is passed through as
        // typed; the tab completion below suggests info, success, warning and error.
        String type = args.length > 3 ? args[3] : "info";
        
        int sentCount = 0;
        for (Player target : targets) {
            plugin.getPacketManager().showNotification(target, message, type);
            sentCount++;
        }

        if ("@a".equalsIgnoreCase(targetName)) {
            sender.sendMessage(String.format("§aNotificación enviada a §f%d §ajugadores: §f%s", sentCount, message));
        } else {
            sender.sendMessage(String.format("§aNotificación enviada a %s: §f%s", targets.get(0).getName(), message));
        }
    }

    /**
     * Handles the list subcommand
     * @param sender Command sender
     */
    private void handleList(CommandSender sender) {
        // No permission check is done here, so any sender can list online players with their
        // UUIDs.
        sender.sendMessage("§6=== Jugadores Conectados ===");
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            sender.sendMessage(String.format("§7- §f%s §7(%s)", 
                player.getName(), player.getUniqueId()));
        }
        
        // The total comes from a second getOnlinePlayers call, separate from the one the loop
        // iterated.
        sender.sendMessage(String.format("§7Total: §f%d §7jugadores", 
            Bukkit.getOnlinePlayers().size()));
    }

    /**
     * Handles the timer subcommand
     * @param sender Command sender
     * @param command Original command
     * @param label Command label
     * @param args Command arguments
     * @return true if handled successfully
     */
    private boolean handleTimer(CommandSender sender, Command command, String label, String[] args) {
        // A bare "timer" prints the timer help here. Anything longer is forwarded.
        if (args.length == 1) {
            sender.sendMessage("§6=== Displayer Timer Help ===");
            sender.sendMessage("§e/" + label + " timer create <id> <duración> <x> <y> <estilo> <color> <mensaje> §7- Crear temporizador");
            sender.sendMessage("§e/" + label + " timer remove <id> §7- Eliminar temporizador específico");
            sender.sendMessage("§e/" + label + " timer list §7- Lista temporizadores activos");
            sender.sendMessage("§e/" + label + " timer pause <id> §7- Pausar temporizador");
            sender.sendMessage("§e/" + label + " timer p <id> §7- Pausar temporizador (abreviado)");
            sender.sendMessage("§e/" + label + " timer resume <id> §7- Reanudar temporizador");
            sender.sendMessage("§e/" + label + " timer sync <jugador> §7- Sincronizar con jugador");
            sender.sendMessage("§e/" + label + " timer clear §7- Eliminar todos los temporizadores");
            return true;
        }
        
        // Crear nuevo array de argumentos sin el primer elemento "timer"
        String[] timerArgs = new String[args.length - 1];
        // Drops the leading "timer" so the nested handler sees its own subcommand at index 0. For
        // example, ["timer","pause","t1"] becomes ["pause","t1"].
        System.arraycopy(args, 1, timerArgs, 0, timerArgs.length);
        
        return timerCommand.onCommand(sender, command, label, timerArgs);
    }
    
    /**
     * Handles the mission subcommand
     * @param sender Command sender
     * @param command Original command
     * @param label Command label
     * @param args Command arguments
     * @return true if handled successfully
     */
    private boolean handleMission(CommandSender sender, Command command, String label, String[] args) {
        // A bare "mission" prints the mission help here, matching the timer branch. Longer input
        // is forwarded without "mission".
        if (args.length == 1) {
            sender.sendMessage("§6=== Displayer Mission Help ===");
            sender.sendMessage("§e/" + label + " mission create <id> <titulo> §7- Crear nueva misión");
            sender.sendMessage("§e/" + label + " mission add <id_mision> <objetivo> §7- Agregar objetivo");
            sender.sendMessage("§e/" + label + " mission show <id> §7- Mostrar misión específica");
            sender.sendMessage("§e/" + label + " mission update <mission> <objetivo> <true/false> §7- Actualizar objetivo");
            sender.sendMessage("§e/" + label + " mission remove <id> §7- Eliminar misión");
            sender.sendMessage("§e/" + label + " mission list §7- Lista misiones activas");
            sender.sendMessage("§e/" + label + " mission clear §7- Eliminar todas las misiones");
            sender.sendMessage("§e/" + label + " mission reload §7- Recargar configuración");
            return true;
        }
        
        // Crear nuevo array de argumentos sin el primer elemento "mission"
        String[] missionArgs = new String[args.length - 1];
        System.arraycopy(args, 1, missionArgs, 0, missionArgs.length);
        
        return missionCommand.onCommand(sender, command, label, missionArgs);
    }

    /**
     * Handles the killfeed subcommand
     * @param sender Command sender
     * @param command Original command
     * @param label Command label
     * @param args Command arguments
     * @return true if handled successfully
     */
    private boolean handleKillFeed(CommandSender sender, Command command, String label, String[] args) {
        // Crear nuevo array de argumentos sin el primer elemento "killfeed"
        String[] killFeedArgs = new String[args.length - 1];
        // With only "killfeed" typed, this passes an empty array and leaves the no-argument case
        // to KillFeedCommand, since there is no local help branch here.
        System.arraycopy(args, 1, killFeedArgs, 0, killFeedArgs.length);
        
        // Unlike the other delegations, the label passed on has " killfeed" appended, so messages
        // the nested handler builds from its label include the subcommand word.
        return killFeedCommand.onCommand(sender, command, label + " killfeed", killFeedArgs);
    }

    /**
     * Handles the variable subcommand
     * @param sender Command sender
     * @param command Original command
     * @param label Command label
     * @param args Command arguments
     * @return true if handled successfully
     */
    private boolean handleVariable(CommandSender sender, Command command, String label, String[] args) {
        // Crear nuevo array de argumentos sin el primer elemento "var"
        String[] variableArgs = new String[args.length - 1];
        // As with killfeed, a bare "var" forwards an empty array, and VariableCommand decides what
        // to show.
        System.arraycopy(args, 1, variableArgs, 0, variableArgs.length);
        
        return variableCommand.onCommand(sender, command, label, variableArgs);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // Nested commands complete their own arguments, from their first one on.
        CommandBase nested = switch (args[0].toLowerCase()) {
            case "timer" -> timerCommand;
            case "mission" -> missionCommand;
            case "killfeed" -> killFeedCommand;
            case "var" -> variableCommand;
            default -> null;
        };
        // Delegation happens only once a second argument exists. With just ["timer"] or ["tim"]
        // the code falls through and the first-word list is offered. ["timer","pa"] sends ["pa"]
        // to timerCommand.
        if (nested != null && args.length > 1) {
            return nested.onTabComplete(sender, command, alias, Arrays.copyOfRange(args, 1, args.length));
        }

        // Matching is a case-insensitive prefix test on the first word. "Ti" yields "timer", and
        // an empty first word yields all ten subcommands.
        if (args.length == 1) {
            // Main subcommands
            String[] subCommands = {"help", "show", "remove", "welcome", "notify", "list", 
                                   "timer", "mission", "killfeed", "var"};
            for (String subCmd : subCommands) {
                if (subCmd.startsWith(args[0].toLowerCase())) {
                    completions.add(subCmd);
                }
            }
        } else if (args.length == 2) {
            String subCommand = args[0].toLowerCase();
            // Only the four targeted subcommands complete a player argument. "@a" is added before
            // player names, so it appears first whenever it matches.
            if (subCommand.equals("show") || subCommand.equals("remove") || subCommand.equals("welcome") || subCommand.equals("notify")) {
                // Agregar opción @a
                if ("@a".startsWith(args[1].toLowerCase())) {
                    completions.add("@a");
                }
                
                // Agregar jugadores conectados online
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // Names are lowercased on both sides, so "st" suggests "Steve", but the
                    // suggestion keeps the player's real capitalization.
                    if (player.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(player.getName());
                    }
                }
            }
        } else if (args.length == 8 && args[0].equalsIgnoreCase("show")) {
            // Color suggestions: dp show <jugador> <id> <x> <y> <escala> <fade> <color>
            String[] colors = {"true", "false", "#FF0000", "#00FF00", "#0000FF", "#FFFF00", "#FF00FF", "#00FFFF"};
            for (String color : colors) {
                if (color.toLowerCase().startsWith(args[7].toLowerCase())) {
                    completions.add(color);
                }
            }
        } else if (args.length == 4 && args[0].equalsIgnoreCase("notify")) {
            // Notification type suggestions: dp notify <jugador> <mensaje> <tipo>
            String[] types = {"info", "success", "warning", "error"};
            for (String type : types) {
                if (type.startsWith(args[3].toLowerCase())) {
                    completions.add(type);
                }
            }
        } else {
            // Remove command: dp remove <jugador|@a> <id>
            if (args.length == 3 && args[0].equalsIgnoreCase("remove")) {
                String targetName = args[1];
                if (!"@a".equalsIgnoreCase(targetName)) {
                    // Obtener IDs de texto activos para el jugador específico
                    Player target = plugin.getServer().getPlayer(targetName);
                    if (target != null) {
                        Set<String> activeIds = plugin.getPacketManager().getActiveTextIds(target);
                        for (String id : activeIds) {
                            if (id.toLowerCase().startsWith(args[2].toLowerCase())) {
                                completions.add(id);
                            }
                        }
                    }
                } else {
                    // Para @a, mostrar todos los IDs activos de todos los jugadores
                    Set<String> allActiveIds = plugin.getPacketManager().getAllActiveTextIds();
                    for (String id : allActiveIds) {
                        if (id.toLowerCase().startsWith(args[2].toLowerCase())) {
                            completions.add(id);
                        }
                    }
                }
            }
        }

        // Any argument position not matched above returns an empty list.
        return completions;
    }
}
