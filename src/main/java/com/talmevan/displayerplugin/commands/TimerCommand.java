/*
 * Handles the timer subcommands: executeValidated lowercases the first argument and dispatches to
 * one handler per subcommand, with p as a second route into pause. Each handler checks a
 * permission, then the argument count, then calls the plugin's timer manager and reports the
 * outcome to the sender in chat. The create path runs its arguments through the inherited validate
 * helpers in argument order and stops at the first failure. It then converts the duration to
 * milliseconds and passes everything to createTimer. Exceptions from any handler are caught by the
 * inherited onCommand, and onTabComplete picks suggestions by how many words have been typed.
 */
package com.talmevan.displayerplugin.commands;

import com.talmevan.displayerplugin.Main;
import com.talmevan.displayerplugin.managers.TimerData;
import com.talmevan.displayerplugin.utils.ValidationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;

/**
 * Comando para gestionar temporizadores
 * Usa el sistema de validación centralizado
 */
public class TimerCommand extends ValidatedCommand {
    
    private static final Pattern DURATION_PATTERN = Pattern.compile("(\\d+)([smhd]?)");
    
    public TimerCommand(Main plugin) {
        super(plugin);
    }
    
    /**
     * Reached only through ValidatedCommand.onCommand, which wraps it in a try/catch. Every branch
     * returns true, so Bukkit never prints the command's usage line; help and usage text come from
     * this class instead.
     */
    @Override
    protected boolean executeValidated(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            showHelp(sender);
            return true;
        }
        
        // Lowercased so subcommands match in any case, e.g. PAUSE reaches handlePause; the later
        // arguments keep their original case.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "create" -> {
                return handleCreate(sender, args);
            }
            case "remove" -> {
                return handleRemove(sender, args);
            }
            case "list" -> {
                return handleList(sender);
            }
            case "pause" -> {
                return handlePause(sender, args);
            }
            case "resume" -> {
                return handleResume(sender, args);
            }
            case "sync" -> {
                return handleSync(sender, args);
            }
            case "clear" -> {
                return handleClear(sender);
            }
            // Short alias for pause; args[1] is still the timer ID.
            case "p" -> {
                return handlePause(sender, args);
            }
            // Unknown subcommands get the help text rather than an error.
            default -> {
                showHelp(sender);
                return true;
            }
        }
    }
    
    private boolean handleCreate(CommandSender sender, String[] args) {
        // Uses the inherited hasPermission, which sends the denial message itself before returning
        // false.
        if (!hasPermission(sender, "displayer.timer.create")) {
            return true;
        }
        
        // Nine is the minimum. args[0] is create, and args[1] to args[7] are id, duration, x, y,
        // scale, style and color. At least one message word must follow at args[8].
        if (args.length < 9) {
            sender.sendMessage("§cUso: /dp timer create <id> <duración> <x> <y> <escala> <estilo> <color> <mensaje>");
            sender.sendMessage("§7Ejemplo: /dp timer create boss 300 50 80 1.5 bar red ¡Jefe aparece en!");
            sender.sendMessage("§7Escala: 0.5 (pequeño) - 3.0 (grande), default: 1.0");
            sender.sendMessage("§7Colores: red, green, blue, yellow, cyan, magenta, orange, pink, purple, brown, gray, black, white");
            sender.sendMessage("§7O códigos hex: #FF0000, #00FF00, etc.");
            return true;
        }
        
        // Validación completa de todos los argumentos
        String id = validateId(args[1], "Timer ID", sender);
        // Each validate helper sends its own error and returns null, so a bare return ends
        // creation. Because the checks run in argument order, only the first bad argument is
        // reported.
        if (id == null) return true;
        
        // The duration stays a string here and becomes a number only after every other argument
        // has passed.
        String durationStr = validateDuration(args[2], "Duration", sender);
        if (durationStr == null) return true;
        
        // parseDouble receives the raw text with 50.0 passed as its fallback; validateCoordinate
        // then checks the resulting number, not the text.
        Double x = validateCoordinate(parseDouble(args[3], 50.0), "X coordinate", sender);
        if (x == null) return true;
        
        Double y = validateCoordinate(parseDouble(args[4], 50.0), "Y coordinate", sender);
        if (y == null) return true;
        
        // Same pattern with 1.0 as the fallback; validateScale decides the accepted range.
        Double scale = validateScale(parseDouble(args[5], 1.0), "Scale", sender);
        if (scale == null) return true;
        
        // Style is used as typed with no check. onTabComplete suggests text, bar and circle, but
        // any word reaches createTimer.
        String style = args[6];
        
        // Color names go through CommandUtils.parseColor first, so validateHexColor checks its
        // result. A name such as red passes only if parseColor turns it into a value the hex check
        // accepts.
        String color = validateHexColor(CommandUtils.parseColor(args[7]), "Color", sender);
        if (color == null) return true;
        
        // Construir mensaje desde los argumentos restantes
        StringBuilder message = new StringBuilder();
        // Joins every remaining argument with single spaces, so the usage example's last three
        // words become "¡Jefe aparece en!".
        for (int i = 8; i < args.length; i++) {
            if (message.length() > 0) message.append(" ");
            message.append(args[i]);
        }
        
        String finalMessage = validateText(message.toString(), "Message", sender);
        if (finalMessage == null) return true;
        
        // parseDurationToSeconds gives seconds ("5m" gives 300); createTimer and formatDuration
        // take milliseconds.
        long duration = ValidationUtil.parseDurationToSeconds(durationStr) * 1000;
        
        // x, y and scale are unboxed from the validated Double values. A false result is reported
        // as a duplicate ID in the else branch below.
        boolean success = plugin.getTimerManager().createTimer(id, duration, finalMessage, x, y, scale, style, color);
        
        if (success) {
            // formatDuration receives the millisecond value, e.g. 300000 for 5m.
            sendSuccess(sender, String.format("Timer '%s' created for %s", id, CommandUtils.formatDuration(duration)));
            // %.0f prints the positions without decimals and %.1f prints the scale with one
            // decimal place.
            sendInfo(sender, String.format("Message: %s (Pos: %.0f,%.0f Scale: %.1f Style: %s Color: %s)", finalMessage, x, y, scale, style, color));
        } else {
            sender.sendMessage("§cA timer with ID '" + id + "' already exists");
        }
        
        return true;
    }
    
    private boolean handleRemove(CommandSender sender, String[] args) {
        // Remove, pause, resume, sync, clear and list use checkPermission from CommandBase rather
        // than the hasPermission used by create.
        if (!checkPermission(sender, "displayer.timer.remove")) {
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage("§cUso: /dp timer remove <id>");
            return true;
        }
        
        // The ID is passed as typed, without the validateId check that create applies. The
        // manager's boolean picks between the two replies.
        String id = args[1];
        boolean success = plugin.getTimerManager().removeTimer(id);
        
        if (success) {
            sender.sendMessage("§aTemporizador '" + id + "' eliminado");
        } else {
            sender.sendMessage("§cNo se encontró el temporizador '" + id + "'");
        }
        return true;
    }
    
    private boolean handlePause(CommandSender sender, String[] args) {
        if (!checkPermission(sender, "displayer.timer.admin")) {
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage("§cUso: /dp timer pause <id>");
            return true;
        }
        
        String id = args[1];
        // A false result gets a generic could-not-pause reply that does not say why the manager
        // refused.
        boolean success = plugin.getTimerManager().pauseTimer(id);
        
        if (success) {
            sender.sendMessage("§aTemporizador '" + id + "' pausado");
        } else {
            sender.sendMessage("§cNo se pudo pausar el temporizador '" + id + "'");
        }
        return true;
    }
    
    private boolean handleResume(CommandSender sender, String[] args) {
        if (!checkPermission(sender, "displayer.timer.admin")) {
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage("§cUso: /dp timer resume <id>");
            return true;
        }
        
        String id = args[1];
        boolean success = plugin.getTimerManager().resumeTimer(id);
        
        if (success) {
            sender.sendMessage("§aTemporizador '" + id + "' reanudado");
        } else {
            sender.sendMessage("§cNo se pudo reanudar el temporizador '" + id + "'");
        }
        return true;
    }
    
    private boolean handleSync(CommandSender sender, String[] args) {
        if (!checkPermission(sender, "displayer.timer.admin")) {
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage("§cUso: /dp timer sync <jugador>");
            return true;
        }
        
        // Looks the name up among online players; null means no match, and the reply echoes the
        // name as typed.
        Player target = plugin.getServer().getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage("§cJugador no encontrado: " + args[1]);
            return true;
        }
        
        plugin.getTimerManager().syncPlayer(target);
        sender.sendMessage("§aTemporizadores sincronizados con " + target.getName());
        return true;
    }
    
    private boolean handleClear(CommandSender sender) {
        if (!checkPermission(sender, "displayer.timer.admin")) {
            return true;
        }
        
        // Runs with no confirmation step and reports no count of removed timers.
        plugin.getTimerManager().removeAllTimers();
        sender.sendMessage("§aTodos los temporizadores eliminados");
        return true;
    }
    
    private boolean handleList(CommandSender sender) {
        if (!checkPermission(sender, "displayer.timer.list")) {
            return true;
        }
        
        // Only the timers returned by getActiveTimers are listed, and the header shows their
        // count.
        List<TimerData> timers = plugin.getTimerManager().getActiveTimers();
        
        if (timers.isEmpty()) {
            sender.sendMessage("§7No hay temporizadores activos");
            return true;
        }
        
        sender.sendMessage("§6=== Temporizadores Activos (" + timers.size() + ") ===");
        for (TimerData timer : timers) {
            // Paused is tested before expired, so a timer that is both shows [PAUSADO]. The
            // remaining text on the next line tests expired first and shows EXPIRADO for that same
            // timer.
            String status = timer.isPaused() ? "§c[PAUSADO]" : timer.isExpired() ? "§c[EXPIRADO]" : "§a[ACTIVO]";
            String remaining = timer.isExpired() ? "EXPIRADO" : 
                             timer.isPaused() ? "PAUSADO (" + CommandUtils.formatDuration(timer.getRemainingMillis()) + ")" :
                             CommandUtils.formatDuration(timer.getRemainingMillis());
            
            // Each row shows the ID, the status, the remaining time in parentheses and then the
            // timer's message.
            sender.sendMessage(String.format("§7- §f%s %s §7(%s) - §f%s", 
                timer.getId(), status, remaining, timer.getMessage()));
        }
        
        return true;
    }
    
    private void showHelp(CommandSender sender) {
        sender.sendMessage("§6=== Displayer Timer Help ===");
        sender.sendMessage("§e/dp timer create <id> <duración> <x> <y> <escala> <estilo> <color> <mensaje> §7- Crear temporizador");
        sender.sendMessage("§e/dp timer remove <id> §7- Eliminar temporizador específico");
        sender.sendMessage("§e/dp timer list §7- Lista temporizadores activos");
        sender.sendMessage("§e/dp timer pause <id> §7- Pausar temporizador");
        sender.sendMessage("§e/dp timer p <id> §7- Pausar temporizador (abreviado)");
        sender.sendMessage("§e/dp timer resume <id> §7- Reanudar temporizador");
        sender.sendMessage("§e/dp timer sync <jugador> §7- Sincronizar con jugador");
        sender.sendMessage("§e/dp timer clear §7- Eliminar todos los temporizadores");
        sender.sendMessage("§bFormatos de duración:");
        sender.sendMessage("§7- 30s = 30 segundos, 5m = 5 minutos, 1h = 1 hora, 2d = 2 días");
        sender.sendMessage("§7- 90 = 90 segundos (por defecto)");
        sender.sendMessage("§bEstilos disponibles:");
        sender.sendMessage("§7- text: Texto simple, bar: Barra de progreso, circle: Círculo con tiempo");
        sender.sendMessage("§bColores disponibles:");
        sender.sendMessage("§7- Nombres: red, green, blue, yellow, cyan, magenta, orange, pink, purple, brown, gray, black, white");
        sender.sendMessage("§7- Hex: #FF0000, #00FF00, #0000FF, etc.");
        sender.sendMessage("§7- Códigos Minecraft: &c, &a, &b, etc.");
        sender.sendMessage("§bVariables de tiempo:");
        sender.sendMessage("§7- {time}: Tiempo completo (5m 30s)");
        sender.sendMessage("§7- {mm:ss}: Formato MM:SS (05:30)");
        sender.sendMessage("§7- {dd}: Días, {hh}: Horas, {mm}: Minutos, {ss}: Segundos (con ceros)");
        sender.sendMessage("§bNotas:");
        sender.sendMessage("§7- Los temporizadores se eliminan automáticamente al llegar a 0");
        sender.sendMessage("§7- Se reproduce un sonido de notificación al expirar");
        sender.sendMessage("§7- Usa /dp timer p <id> para pausar rápidamente");
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // A single list is shared by every path. copyPartialMatches adds into it and returns it,
        // so the early returns and the final return all hand back this same object.
        List<String> completions = new ArrayList<>();
        
        // args.length counts the word being typed, so 1 means the subcommand itself.
        // copyPartialMatches keeps entries that start with the typed text, ignoring case.
        if (args.length == 1) {
            String[] subCommands = {"create", "remove", "list", "pause", "resume", "sync", "clear", "p"};
            return StringUtil.copyPartialMatches(args[0], Arrays.asList(subCommands), completions);
        }
        
        if (args.length == 2) {
            String subCommand = args[0].toLowerCase();
            switch (subCommand) {
                case "remove":
                case "pause":
                case "resume":
                case "p": // Mismo autocompletado que pause
                    for (TimerData timer : plugin.getTimerManager().getActiveTimers()) {
                        // Timer IDs are matched with case-sensitive startsWith, while player names
                        // below are compared in lower case.
                        if (timer.getId().startsWith(args[1])) {
                            completions.add(timer.getId());
                        }
                    }
                    // After break, control reaches the checks below. None of them applies with two
                    // arguments, so the filled list is returned at the end.
                    break;
                case "sync":
                    for (Player player : plugin.getServer().getOnlinePlayers()) {
                        if (player.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                            completions.add(player.getName());
                        }
                    }
                    break;
                // For create the second word is a new ID, so fixed sample names are offered
                // instead of existing timers.
                case "create":
                    // Sugerencias de IDs comunes
                    String[] commonIds = {"boss", "event", "restart", "wave", "quest", "timer"};
                    return StringUtil.copyPartialMatches(args[1], Arrays.asList(commonIds), completions);
            }
        }
        
        // From here on, each position of the create syntax gets its own fixed list: duration, x,
        // y, scale, style, then color. Message words after that get no suggestions.
        if (args.length == 3 && args[0].equalsIgnoreCase("create")) {
            // Sugerencias de duración
            String[] durations = {"30", "60", "300", "600", "1800", "3600", "30s", "5m", "10m", "1h"};
            return StringUtil.copyPartialMatches(args[2], Arrays.asList(durations), completions);
        }
        
        if (args.length == 4 && args[0].equalsIgnoreCase("create")) {
            // Sugerencias de coordenada X
            String[] positions = {"10", "25", "50", "75", "90"};
            return StringUtil.copyPartialMatches(args[3], Arrays.asList(positions), completions);
        }
        
        if (args.length == 5 && args[0].equalsIgnoreCase("create")) {
            // Sugerencias de coordenada Y
            String[] positions = {"10", "25", "50", "75", "90"};
            return StringUtil.copyPartialMatches(args[4], Arrays.asList(positions), completions);
        }
        
        if (args.length == 6 && args[0].equalsIgnoreCase("create")) {
            // Sugerencias de escala
            String[] scales = {"0.5", "0.75", "1.0", "1.25", "1.5", "2.0", "2.5", "3.0"};
            return StringUtil.copyPartialMatches(args[5], Arrays.asList(scales), completions);
        }
        
        if (args.length == 7 && args[0].equalsIgnoreCase("create")) {
            // Sugerencias de estilo
            String[] styles = {"text", "bar", "circle"};
            return StringUtil.copyPartialMatches(args[6], Arrays.asList(styles), completions);
        }
        
        // Hex entries are offered next to the names, so color can be completed either way.
        if (args.length == 8 && args[0].equalsIgnoreCase("create")) {
            // Sugerencias de color
            String[] colors = {"red", "green", "blue", "yellow", "cyan", "magenta", "orange", "pink", "purple", "brown", "gray", "black", "white", "#FF0000", "#00FF00", "#0000FF"};
            return StringUtil.copyPartialMatches(args[7], Arrays.asList(colors), completions);
        }
        
        // Returned empty for any other subcommand or position, leaving the client with no
        // suggestions.
        return completions;
    }
}
