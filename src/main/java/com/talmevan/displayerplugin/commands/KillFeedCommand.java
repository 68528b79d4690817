/*
 * Runs the /killfeed command and its tab completion. onCommand checks the displayer.killfeed
 * permission, lowercases the first argument and hands off to one handler per subcommand. Each
 * handler checks how many arguments it got, looks up online players through the server where it
 * needs to, calls the kill-feed manager taken from the plugin and reports the outcome to the
 * sender. Tab completion offers subcommand names and online player names, filtered by the word
 * being typed.
 */
package com.talmevan.displayerplugin.commands;

import com.talmevan.displayerplugin.Main;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Comando principal para gestionar el KillFeed
 * 
 * Subcomandos disponibles:
 * - /killfeed kill <killer> <victim> [weapon] - Registra un kill
 * - /killfeed death <victim> [cause] - Registra una muerte
 * - /killfeed clear - Limpia todas las entradas
 * - /killfeed list - Lista entradas activas
 * - /killfeed stats - Muestra estadísticas
 * - /killfeed reload - Recarga configuración
 */
public class KillFeedCommand extends CommandBase {

    public KillFeedCommand(Main plugin) {
        super(plugin);
    }

    /**
     * Every path returns true, so Bukkit never shows a usage string for this command; wrong input
     * is answered with a chat message instead. The permission check comes first, so a sender
     * without it is refused even for help.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Verificar permisos
        if (!sender.hasPermission("displayer.killfeed")) {
            sender.sendMessage("§cNo tienes permiso para usar este comando.");
            return true;
        }
        
        if (args.length == 0) {
            showHelp(sender, label);
            return true;
        }
        
        // Lowercasing lets "KILL" or "Kill" match the lowercase case labels. Only the subcommand
        // is lowercased; player names and weapons keep their case.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "help":
                showHelp(sender, label);
                break;
            case "kill":
                handleKill(sender, args);
                break;
            case "death":
                handleDeath(sender, args);
                break;
            case "custom":
                handleCustom(sender, args);
                break;
            case "clear":
                handleClear(sender);
                break;
            case "list":
                handleList(sender);
                break;
            case "stats":
                handleStats(sender);
                break;
            case "enable":
                handleEnable(sender);
                break;
            case "disable":
                handleDisable(sender);
                break;
            case "toggle":
                handleToggle(sender);
                break;
            case "reload":
                handleReload(sender);
                break;
            // An unknown word gets a hint that names the alias the sender actually typed, such as
            // /kf, rather than showing the full help.
            default:
                sender.sendMessage("§cSubcomando desconocido. Usa §f/" + label + " help §cpara ver la ayuda.");
                break;
        }
        
        return true;
    }
    
    /**
     * Muestra la ayuda del comando
     */
    private void showHelp(CommandSender sender, String label) {
        sender.sendMessage("§6=== KillFeed Commands ===");
        sender.sendMessage("§e/" + label + " help §7- Muestra esta ayuda");
        sender.sendMessage("§e/" + label + " kill <killer> <victim> [arma] §7- Registra un kill");
        sender.sendMessage("§e/" + label + " death <victim> [causa] §7- Registra una muerte");
        sender.sendMessage("§e/" + label + " custom <killer> <victim> <arma> <icono> [tipo] §7- Kill personalizado");
        sender.sendMessage("§e/" + label + " clear §7- Limpia todas las entradas");
        sender.sendMessage("§e/" + label + " list §7- Lista entradas activas");
        sender.sendMessage("§e/" + label + " stats §7- Muestra estadísticas");
        sender.sendMessage("§e/" + label + " enable §7- Activa el KillFeed");
        sender.sendMessage("§e/" + label + " disable §7- Desactiva el KillFeed");
        sender.sendMessage("§e/" + label + " toggle §7- Alterna estado del KillFeed");
        sender.sendMessage("§e/" + label + " reload §7- Recarga la configuración");
    }
    
    /**
     * Maneja el subcomando kill
     */
    private void handleKill(CommandSender sender, String[] args) {
        // args[0] is "kill" itself, so at least three entries are needed for a killer and a
        // victim; the weapon is optional.
        if (args.length < 3) {
            sender.sendMessage("§cUso: /killfeed kill <killer> <victim> [arma]");
            return;
        }
        
        // getPlayer returns null for a player who is not online, which the checks below report.
        Player killer = plugin.getServer().getPlayer(args[1]);
        Player victim = plugin.getServer().getPlayer(args[2]);
        
        // The killer is checked first, so when both names are wrong only the killer is reported.
        if (killer == null) {
            sender.sendMessage("§cJugador asesino no encontrado: §f" + args[1]);
            return;
        }
        
        if (victim == null) {
            sender.sendMessage("§cJugador víctima no encontrado: §f" + args[2]);
            return;
        }
        
        // A weapon is one word because arguments are split on spaces, and any words after args[3]
        // are ignored. Without a weapon, "Sword" is used, and its icon comes from the same lookup.
        String weaponName = args.length > 3 ? args[3] : "Sword";
        String weaponIcon = CommandUtils.getWeaponIcon(weaponName);
        
        plugin.getKillFeedManager().registerKill(killer, victim, weaponName, weaponIcon);
        // The echo uses the names returned by getName, which can differ in case from what was
        // typed.
        sender.sendMessage("§aKill registrado: §f" + killer.getName() + " §7→ §f" + victim.getName() + " §7(" + weaponName + ")");
    }
    
    /**
     * Maneja el subcomando death
     */
    private void handleDeath(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUso: /killfeed death <victim> [causa]");
            return;
        }
        
        Player victim = plugin.getServer().getPlayer(args[1]);
        
        if (victim == null) {
            sender.sendMessage("§cJugador víctima no encontrado: §f" + args[1]);
            return;
        }
        
        // The cause is a single word; anything after args[2] is dropped, and "Death" is used when
        // none is given.
        String cause = args.length > 2 ? args[2] : "Death";
        plugin.getKillFeedManager().registerDeath(victim, cause);
        sender.sendMessage("§aMuerte registrada: §f" + victim.getName() + " §7(" + cause + ")");
    }
    
    /**
     * Maneja el subcomando custom
     */
    private void handleCustom(CommandSender sender, String[] args) {
        // Names are passed as plain strings with no player lookup, so offline or made-up names are
        // accepted. Arguments after args[5] are ignored.
        if (args.length < 5) {
            sender.sendMessage("§cUso: /killfeed custom <killer> <victim> <arma> <icono> [tipo]");
            return;
        }
        
        String killerName = args[1];
        String victimName = args[2];
        String weaponName = args[3];
        String weaponIcon = args[4];
        String killType = args.length > 5 ? args[5] : "normal";
        
        // The values after killType are fixed literals, the same for every custom kill; changing
        // them here changes every entry made through /killfeed custom.
        plugin.getKillFeedManager().registerCustomKill(killerName, victimName, weaponName, weaponIcon, killType, 
                                                      85.0, 15.0, 1.0, "modern", "#FFFFFF", 8);
        sender.sendMessage("§aKill personalizado registrado: §f" + killerName + " §7→ §f" + victimName);
    }
    
    /**
     * Maneja el subcomando clear
     */
    private void handleClear(CommandSender sender) {
        plugin.getKillFeedManager().removeAllEntries();
        sender.sendMessage("§aTodas las entradas del KillFeed han sido eliminadas.");
    }
    
    /**
     * Maneja el subcomando list
     */
    private void handleList(CommandSender sender) {
        // The lines are built before the empty check, so the check and the output use the same
        // snapshot of entries. Stream.toList returns an unmodifiable list.
        List<String> entries = plugin.getKillFeedManager().getActiveEntries().stream()
            .map(entry -> "§7- §f" + entry.getId() + "§7: §e" + entry.getFormattedMessage())
            .toList();
        
        if (entries.isEmpty()) {
            sender.sendMessage("§7No hay entradas activas en el KillFeed.");
        } else {
            sender.sendMessage("§6=== Entradas Activas del KillFeed ===");
            entries.forEach(sender::sendMessage);
        }
    }
    
    /**
     * Maneja el subcomando stats
     */
    private void handleStats(CommandSender sender) {
        String stats = plugin.getKillFeedManager().getStats();
        sender.sendMessage("§6=== Estadísticas del KillFeed ===");
        sender.sendMessage("§f" + stats);
    }
    
    /**
     * Maneja el subcomando enable
     */
    private void handleEnable(CommandSender sender) {
        plugin.getKillFeedManager().setEnabled(true);
        sender.sendMessage("§aKillFeed ACTIVADO §7- Los kills ahora se mostrarán en pantalla");
    }
    
    /**
     * Maneja el subcomando disable
     */
    private void handleDisable(CommandSender sender) {
        plugin.getKillFeedManager().setEnabled(false);
        sender.sendMessage("§cKillFeed DESACTIVADO §7- Los kills ya no se mostrarán en pantalla");
    }
    
    /**
     * Maneja el subcomando toggle
     */
    private void handleToggle(CommandSender sender) {
        // Toggle reads the state and then writes its inverse in two separate calls, and the reply
        // is based on the value it computed.
        boolean newState = !plugin.getKillFeedManager().isEnabled();
        plugin.getKillFeedManager().setEnabled(newState);
        
        if (newState) {
            sender.sendMessage("§aKillFeed ACTIVADO §7- Los kills ahora se mostrarán en pantalla");
        } else {
            sender.sendMessage("§cKillFeed DESACTIVADO §7- Los kills ya no se mostrarán en pantalla");
        }
    }
    
    /**
     * Maneja el subcomando reload
     */
    private void handleReload(CommandSender sender) {
        // Stats are read after the reload, so the reply shows the reloaded settings.
        plugin.getKillFeedManager().reloadConfiguration();
        String stats = plugin.getKillFeedManager().getStats();
        sender.sendMessage("§aConfiguración del KillFeed recargada");
        sender.sendMessage("§f" + stats);
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (args.length == 1) {
            // Sugerir subcomandos
            completions.addAll(List.of("help", "kill", "death", "custom", "clear", "list", "stats", "enable", "disable", "toggle", "reload"));
        } else if (args.length == 2) {
            // The second argument is the killer for kill and the victim for death. The other
            // subcommands get no suggestions here.
            if (args[0].equalsIgnoreCase("kill") || args[0].equalsIgnoreCase("death")) {
                // Sugerir nombres de jugadores online
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    completions.add(player.getName());
                }
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("kill")) {
            // Sugerir nombres de jugadores online
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                completions.add(player.getName());
            }
        }
        
        // Only suggestions starting with the last argument survive, ignoring case. For example,
        // typing "/killfeed t" gives args ["t"], which leaves "toggle". When nothing matches, the
        // list is empty.
        return completions.stream()
            .filter(completion -> completion.toLowerCase().startsWith(args[args.length - 1].toLowerCase()))
            .toList();
    }
}
