/*
 * Handles the admin subcommand for named variables. After a permission check, onCommand either
 * hands the whole argument array to a special command (list, stats, reload, migrate, welcome,
 * help) or reads a variable name and an operation and dispatches to one handler per operation.
 * Scope starts as GLOBAL; a --player <name> pair switches it to PLAYER and is stripped from the
 * arguments first, then handleVariableOperation applies --me and --all. Storage goes through the
 * shared VariableManager, welcome settings through the plugin's welcome manager, and every outcome
 * is reported to the sender as a chat message. onTabComplete suggests names, operations, flags,
 * player names and sample values by argument position.
 */
package com.talmevan.displayerplugin.commands;

import com.talmevan.displayerplugin.Main;
import com.talmevan.displayerplugin.managers.VariableData;
import com.talmevan.displayerplugin.managers.VariableLimitations;
import com.talmevan.displayerplugin.managers.VariableManager;
import com.talmevan.displayerplugin.managers.VariableMigrationManager;
import com.talmevan.displayerplugin.managers.VariableScope;
import com.talmevan.displayerplugin.managers.VariableType;
import com.talmevan.displayerplugin.utils.VariableResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class VariableCommand extends CommandBase {
    
    /**
     * Words that always route to handleSpecialCommand, even when more arguments follow. A variable
     * named with one of these words therefore cannot be reached through the name-then-operation
     * form: /dp var list get is a global listing, not a read of a variable called list.
     */
    private static final List<String> SPECIAL_COMMANDS = List.of("list", "stats", "reload", "migrate", "welcome", "help");
    
    /**
     * Taken once from the plugin at construction and used by every handler. The manager has to be
     * set up on the plugin before this object is built, and a later replacement on the plugin is
     * not seen here because the field is final.
     */
    private final VariableManager variableManager;
    
    public VariableCommand(Main plugin) {
        super(plugin);
        this.variableManager = plugin.getVariableManager();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path through this method returns true, a denied permission included. That tells
        // Bukkit the command was handled, so it does not also print the usage text from the plugin
        // description.
        if (!checkPermission(sender, "displayerplugin.variable.admin")) {
            return true;
        }
        
        // With no arguments there is nothing to route, so the general help is shown.
        if (args.length == 0) {
            showHelp(sender);
            return true;
        }
        
        // A single word, or one of the special words (list, stats, reload, migrate, welcome,
        // help), is a special command. Its handler gets every argument: handleWelcome reads its
        // subcommand at args[1] and handleList looks for --player.
        String specialCommand = args[0].toLowerCase();
        if (args.length < 2 || SPECIAL_COMMANDS.contains(specialCommand)) {
            // Comandos especiales (sin variable específica)
            return handleSpecialCommand(sender, specialCommand, args);
        }
        
        // Formato: /dp var <variable> <operación> [player_flag]
        String variableName = args[0];
        // Only the operation is lower-cased; the variable name keeps its case as typed. So /dp var
        // Coins ADD 5 works on Coins with the operation add.
        String operation = args[1].toLowerCase();
        
        // Verificar si hay flag --player
        VariableScope scope = VariableScope.GLOBAL;
        String owner = null;
        
        // Only the first exact, case-sensitive --player counts, and only if a word follows it. A
        // trailing --player with no name leaves scope GLOBAL and stays in args. The flag may sit
        // anywhere after the operation, because removing the pair shifts later words left: [lvl,
        // add, --player, Steve, 5] and [lvl, add, 5, --player, Steve] both become [lvl, add, 5],
        // keeping the value at args[2].
        int playerFlagIndex = findPlayerFlag(args);
        if (playerFlagIndex != -1 && playerFlagIndex < args.length - 1) {
            scope = VariableScope.PLAYER;
            owner = args[playerFlagIndex + 1];
            args = removePlayerFlag(args, playerFlagIndex);
        }
        
        // args still holds the variable name at index 0 and the operation at index 1, which is why
        // the handlers read their value or amount at args[2].
        return handleVariableOperation(sender, variableName, operation, scope, owner, args);
    }
    
    /**
     * Resolves --me and --all before the switch. --me is checked first, so when both appear --me
     * wins and --all is left in args. --me also replaces any owner given with --player, using the
     * sender's own name.
     */
    private boolean handleVariableOperation(CommandSender sender, String varName, String operation, VariableScope scope, String owner, String[] args) {
        // Verificar flags especiales
        int meFlagIndex = findFlag(args, "--me");
        int allFlagIndex = findFlag(args, "--all");
        
        if (meFlagIndex != -1) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("§cEl flag --me solo puede ser usado por jugadores");
                return true;
            }
            scope = VariableScope.PLAYER;
            owner = sender.getName();
            // The flag is removed so the value keeps its place at args[2]: [lvl, set, --me, 7]
            // becomes [lvl, set, 7].
            args = removeFlag(args, meFlagIndex);
        } else if (allFlagIndex != -1) {
            if (!sender.hasPermission("displayerplugin.admin")) {
                sender.sendMessage("§cNo tienes permisos para usar --all");
                return true;
            }
            
            // Solo para create y delete
            if (!operation.equals("create") && !operation.equals("delete")) {
                sender.sendMessage("§c--all solo funciona con create y delete");
                return true;
            }
            
            // args still contains --all here, and the all-players path reads its value at args[2],
            // so the value has to come before the flag. [coins, create, 0, --all] creates 0 for
            // each online player.
            return handleAllPlayersOperation(sender, varName, operation, args);
        }
        
        // Each case returns its handler's result. sub and subtract reach the same handler, as do
        // delete and remove; anything else gets the list of known operations.
        switch (operation) {
            case "create":
                return handleCreate(sender, varName, scope, owner, args);
                
            case "set":
                return handleSet(sender, varName, scope, owner, args);
                
            case "get":
                return handleGet(sender, varName, scope, owner);
                
            case "add":
                return handleAdd(sender, varName, scope, owner, args);
                
            case "sub":
            case "subtract":
                return handleSubtract(sender, varName, scope, owner, args);
                
            case "delete":
            case "remove":
                return handleDelete(sender, varName, scope, owner);
                
            case "info":
                return handleInfo(sender, varName, scope, owner);
                
            default:
                sender.sendMessage("§cOperación desconocida: §f" + operation);
                sender.sendMessage("§7Operaciones disponibles: create, set, get, add, sub, delete, info");
                return true;
        }
    }
    
    /**
     * Operaciones que se aplican a todos los jugadores online
     */
    private boolean handleAllPlayersOperation(CommandSender sender, String varName, String operation, String[] args) {
        // Applies create or delete to each player online at call time and tallies the results. A
        // player counts as failed when the manager returns false, or when the call throws, since
        // the exception is swallowed so one player cannot stop the loop. For create, a missing
        // value at args[2] also counts as a failure for every player. With nobody online both
        // counts stay 0, and the message reports 0 players.
        int affected = 0;
        int failed = 0;
        
        for (Player onlinePlayer : plugin.getServer().getOnlinePlayers()) {
            boolean success = false;
            
            try {
                switch (operation) {
                    case "create":
                        if (args.length >= 3) {
                            String value = args[2];
                            // Same inference as handleCreate: a parseable number with a dot is
                            // DOUBLE, one without is INTEGER, and anything else is TEXT. 2.5 gives
                            // DOUBLE, 10 gives INTEGER, and online gives TEXT.
                            VariableType type = isNumeric(value) ? 
                                (value.contains(".") ? VariableType.DOUBLE : VariableType.INTEGER) : 
                                VariableType.TEXT;
                            success = variableManager.createPlayerVariable(varName, value, onlinePlayer.getName(), type);
                        }
                        break;
                        
                    case "delete":
                        success = variableManager.removePlayerVariable(varName, onlinePlayer.getName());
                        break;
                }
            } catch (Exception e) {
                // Ignorar errores individuales
            }
            
            if (success) {
                affected++;
            } else {
                failed++;
            }
        }
        
        // Only the successful count goes in this line. With 5 players online and 2 failures it
        // reports 3, and 2 follows on the failure line.
        sender.sendMessage(String.format("§aOperación §f%s §acompletada para §f%d §ajugadores", operation, affected));
        if (failed > 0) {
            sender.sendMessage(String.format("§e§f%d §eoperaciones fallaron", failed));
        }
        return true;
    }
    
    /**
     * Remueve un flag de la lista de argumentos
     */
    private String[] removeFlag(String[] args, int flagIndex) {
        // Returns a new array one shorter, without the word at flagIndex, and leaves the input
        // unchanged. The caller must pass an index found in args. For example, [a, b, --me, c]
        // with index 2 gives [a, b, c].
        String[] newArgs = new String[args.length - 1];
        System.arraycopy(args, 0, newArgs, 0, flagIndex);
        System.arraycopy(args, flagIndex + 1, newArgs, flagIndex, args.length - flagIndex - 1);
        return newArgs;
    }
    
    private boolean handleSpecialCommand(CommandSender sender, String command, String[] args) {
        // Reached both for the listed special words and for any single argument. A lone word that
        // is not special, such as /dp var coins, falls to default and shows help rather than an
        // error.
        switch (command) {
            case "list":
                return handleList(sender, args);
                
            case "stats":
                return handleStats(sender);
                
            case "reload":
                return handleReload(sender);
    
            case "migrate":
                return handleMigrate(sender, args);
                
            case "welcome":
                return handleWelcome(sender, args);
                
            case "help":
                showHelp(sender);
                return true;
                
            default:
                showHelp(sender);
                return true;
        }
    }

    
    /**
     * Exact, case-sensitive search that returns the first index of --player, or -1 when it is
     * absent.
     */
    private int findPlayerFlag(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if ("--player".equals(args[i])) {
                return i;
            }
        }
        return -1;
    }
    
    private String[] removePlayerFlag(String[] args, int flagIndex) {
        // Drops the flag and the word after it, so flagIndex + 1 must lie inside args; onCommand's
        // length check ensures this before calling. For example, [v, get, --player, Steve] with
        // index 2 gives [v, get].
        String[] newArgs = new String[args.length - 2];
        System.arraycopy(args, 0, newArgs, 0, flagIndex);
        System.arraycopy(args, flagIndex + 2, newArgs, flagIndex, args.length - flagIndex - 2);
        return newArgs;
    }
    
    /**
     * Sends fixed text only and reads no state, so it can be shown whatever the arguments were.
     */
    private void showHelp(CommandSender sender) {
        sender.sendMessage("§6=== Sistema de Variables Simplificado ===");
        sender.sendMessage("§bSintaxis: §f/dp var <variable> <operación> [--player <jugador>]");
        sender.sendMessage("");
        sender.sendMessage("§e§lOperaciones con Variables:");
        sender.sendMessage("§e/dp var <variable> create <valor> §7- Crear variable global");
        sender.sendMessage("§e/dp var <variable> create <valor> --player <jugador> §7- Crear variable de jugador");
        sender.sendMessage("§e/dp var <variable> set <valor> [--player <jugador>] §7- Establecer valor");
        sender.sendMessage("§e/dp var <variable> get [--player <jugador>] §7- Obtener valor");
        sender.sendMessage("§e/dp var <variable> add <cantidad> [--player <jugador>] §7- Sumar (solo números)");
        sender.sendMessage("§e/dp var <variable> sub <cantidad> [--player <jugador>] §7- Restar (solo números)");
        sender.sendMessage("§e/dp var <variable> delete [--player <jugador>] §7- Eliminar variable");
        sender.sendMessage("§e/dp var <variable> info [--player <jugador>] §7- Información detallada");
        sender.sendMessage("");
        sender.sendMessage("§e§lComandos Especiales:");
        sender.sendMessage("§e/dp var list [--player <jugador>] §7- Listar variables");
        sender.sendMessage("§e/dp var stats §7- Estadísticas del sistema");
        sender.sendMessage("§e/dp var reload §7- Recargar configuración");
        sender.sendMessage("");
        sender.sendMessage("§b§lEjemplos:");
        sender.sendMessage("§7/dp var server_status create online");
        sender.sendMessage("§7/dp var player_level create 1 --player Player123");
        sender.sendMessage("§7/dp var player_level add 5 --player Player123");
        sender.sendMessage("§7/dp var player_level get --player Player123");
        sender.sendMessage("");
        sender.sendMessage("§bTipos disponibles: §finteger, double, text");
        sender.sendMessage("§bUsa §f--player <jugador> §bpara variables de jugador");
    }
    
    /**
     * Creates a variable whose type is inferred from the text of its value rather than given by
     * the caller. The value is the single word at args[2], so a multi-word value keeps only its
     * first word.
     */
    private boolean handleCreate(CommandSender sender, String varName, VariableScope scope, String owner, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("§cUso: /dp var " + varName + " create <valor> [--player <jugador> | --me | --all]");
            return true;
        }
        
        String value = args[2];
        VariableType type = VariableType.TEXT; // Por defecto TEXT
        
        // Inferir el tipo basado en el valor
        if (isNumeric(value)) {
            if (value.contains(".")) {
                type = VariableType.DOUBLE;
            } else {
                type = VariableType.INTEGER;
            }
        }
        
        // Verificar flags especiales
        int meFlagIndex = findFlag(args, "--me");
        int allFlagIndex = findFlag(args, "--all");
        
        if (meFlagIndex != -1) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("§cEl flag --me solo puede ser usado por jugadores");
                return true;
            }
            scope = VariableScope.PLAYER;
            owner = sender.getName();
        } else if (allFlagIndex != -1) {
            if (!sender.hasPermission("displayerplugin.admin")) {
                sender.sendMessage("§cNo tienes permisos para usar --all");
                return true;
            }
            
            // Crear para todos los jugadores online
            int created = 0;
            int failed = 0;
            
            for (Player onlinePlayer : plugin.getServer().getOnlinePlayers()) {
                boolean success = variableManager.createPlayerVariable(varName, value, onlinePlayer.getName(), type);
                if (success) {
                    created++;
                } else {
                    failed++;
                }
            }
            
            sender.sendMessage(String.format("§aVariable creada para §f%d §ajugadores online", created));
            if (failed > 0) {
                sender.sendMessage(String.format("§e§f%d §efallaron (ya existían)", failed));
            }
            return true;
        } else if (scope.isPlayerScoped() && owner == null) {
            sender.sendMessage("§cPara variables PLAYER necesitas especificar:");
            sender.sendMessage("§7• --player <jugador> (para un jugador específico)");
            sender.sendMessage("§7• --me (para ti mismo)");
            sender.sendMessage("§7• --all (para todos los jugadores online)");
            return true;
        }
        
        boolean success;
        // Scope decides which manager call runs. A false result is reported with a hint that the
        // name may already be taken.
        if (scope.isGlobal()) {
            success = variableManager.createGlobalVariable(varName, value, type);
        } else {
            success = variableManager.createPlayerVariable(varName, value, owner, type);
        }
        
        if (success) {
            // Example: /dp var level create 1 --player Steve replies with level = 1, jugador
            // Steve, and the INTEGER type's display name.
            String scopeText = scope.isGlobal() ? "global" : "jugador " + owner;
            sender.sendMessage(String.format("§aVariable creada: §f%s §7= §f%s §7(%s, tipo: %s)", 
                varName, value, scopeText, type.getDisplayName()));
        } else {
            sender.sendMessage("§cError al crear la variable. ¿Ya existe?");
        }
        
        return true;
    }
    
    /**
     * Encuentra la posición de un flag específico en los argumentos
     */
    private int findFlag(String[] args, String flag) {
        // Exact, case-sensitive match that returns only the first index, or -1. A repeated flag
        // therefore leaves later copies in the arguments after one removal.
        for (int i = 0; i < args.length; i++) {
            if (flag.equals(args[i])) {
                return i;
            }
        }
        return -1;
    }
    
    private boolean isNumeric(String str) {
        // Parses and discards the number, reporting only whether parsing succeeded. It is used for
        // type inference in both create paths.
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    /**
     * Writes the single word at args[2] into an existing variable; later words are ignored, so set
     * hello world stores hello. A false return from the manager is reported as either a missing
     * variable or a failed update.
     */
    private boolean handleSet(CommandSender sender, String varName, VariableScope scope, String owner, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("§cUso: /dp var " + varName + " set <valor> [--player <jugador> | --me]");
            return true;
        }
        
        String value = args[2];
        
        // Verificar flags especiales
        int meFlagIndex = findFlag(args, "--me");
        
        if (meFlagIndex != -1) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("§cEl flag --me solo puede ser usado por jugadores");
                return true;
            }
            scope = VariableScope.PLAYER;
            owner = sender.getName();
        }
        
        boolean success;
        if (scope.isGlobal()) {
            success = variableManager.setGlobalVariable(varName, value);
        } else {
            success = variableManager.setPlayerVariable(varName, owner, value);
        }
        
        if (success) {
            sender.sendMessage(String.format("§aVariable actualizada: §f%s §7= §f%s", varName, value));
        } else {
            sender.sendMessage("§cVariable no encontrada o error al actualizar.");
        }
        
        return true;
    }
    
    private boolean handleGet(CommandSender sender, String varName, VariableScope scope, String owner) {
        // A null result is the only not-found signal here. In PLAYER scope the owner is the name
        // given with --player or, after --me, the sender.
        String value = variableManager.getVariableValue(varName, scope, owner);
        
        if (value != null) {
            String scopeText = scope.isGlobal() ? "global" : "jugador " + owner;
            sender.sendMessage(String.format("§aVariable §f%s §a(%s): §f%s", varName, scopeText, value));
        } else {
            sender.sendMessage("§cVariable no encontrada.");
        }
        
        return true;
    }
    
    private boolean handleAdd(CommandSender sender, String varName, VariableScope scope, String owner, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("§cUso: /dp var " + varName + " add <cantidad> [--player <jugador> | --me]");
            return true;
        }
        
        // Verificar flags especiales
        int meFlagIndex = findFlag(args, "--me");
        
        if (meFlagIndex != -1) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("§cEl flag --me solo puede ser usado por jugadores");
                return true;
            }
            scope = VariableScope.PLAYER;
            owner = sender.getName();
        }
        
        try {
            // The amount is always parsed as a double, even for INTEGER variables, and may be
            // negative or fractional; how it combines with the stored type is up to the manager. A
            // bad amount such as 5x is caught below and reported without calling the manager.
            double amount = Double.parseDouble(args[2]);
            boolean success = variableManager.addToVariable(varName, scope, owner, amount);
            
            if (success) {
                // Reads the variable again after a successful add, so the reply shows what the
                // manager now holds. For example, a stored 10 plus 5 is shown as the manager's new
                // value, such as 15.
                String newValue = variableManager.getVariableValue(varName, scope, owner);
                sender.sendMessage(String.format("§aValor agregado: §f%s §7→ §f%s", varName, newValue));
            } else {
                sender.sendMessage("§cError al agregar valor. Verifica que la variable exista y sea numérica.");
            }
        } catch (NumberFormatException e) {
            sender.sendMessage("§cLa cantidad debe ser un número válido.");
        }
        
        return true;
    }
    
    private boolean handleSubtract(CommandSender sender, String varName, VariableScope scope, String owner, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("§cUso: /dp var " + varName + " sub <cantidad> [--player <jugador> | --me]");
            return true;
        }
        
        // Verificar flags especiales
        int meFlagIndex = findFlag(args, "--me");
        
        if (meFlagIndex != -1) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("§cEl flag --me solo puede ser usado por jugadores");
                return true;
            }
            scope = VariableScope.PLAYER;
            owner = sender.getName();
        }
        
        try {
            // Mirrors handleAdd using subtractFromVariable. The amount is not negated here: sub 3
            // passes 3, and the manager does the subtraction.
            double amount = Double.parseDouble(args[2]);
            boolean success = variableManager.subtractFromVariable(varName, scope, owner, amount);
            
            if (success) {
                String newValue = variableManager.getVariableValue(varName, scope, owner);
                sender.sendMessage(String.format("§aValor restado: §f%s §7→ §f%s", varName, newValue));
            } else {
                sender.sendMessage("§cError al restar valor. Verifica que la variable exista y sea numérica.");
            }
        } catch (NumberFormatException e) {
            sender.sendMessage("§cLa cantidad debe ser un número válido.");
        }
        
        return true;
    }
    
    private boolean handleDelete(CommandSender sender, String varName, VariableScope scope, String owner) {
        boolean success;
        // Scope chooses between the two manager removal calls, and a false result from either is
        // reported as not found.
        if (scope.isGlobal()) {
            success = variableManager.removeGlobalVariable(varName);
        } else {
            success = variableManager.removePlayerVariable(varName, owner);
        }
        
        if (success) {
            sender.sendMessage(String.format("§aVariable eliminada: §f%s", varName));
        } else {
            sender.sendMessage("§cVariable no encontrada.");
        }
        
        return true;
    }
    
    /**
     * Receives the whole argument array, with list at index 0. --player is located but not
     * removed, and only a following name switches the listing to that player's variables. A
     * trailing --player with no name falls back to the global list.
     */
    private boolean handleList(CommandSender sender, String[] args) {
        // Verificar si hay flag --player en los argumentos
        VariableScope scope = VariableScope.GLOBAL;
        String owner = null;
        
        int playerFlagIndex = findPlayerFlag(args);
        if (playerFlagIndex != -1 && playerFlagIndex < args.length - 1) {
            scope = VariableScope.PLAYER;
            owner = args[playerFlagIndex + 1];
        }
        
        List<VariableData> variables;
        
        if (scope.isPlayerScoped() && owner != null) {
            variables = variableManager.getPlayerVariables(owner);
            sender.sendMessage(String.format("§6=== Variables de Jugador: %s ===", owner));
        } else {
            variables = variableManager.getAllGlobalVariables();
            sender.sendMessage("§6=== Variables Globales ===");
        }
        
        // The header has already been sent, so an empty list still shows it, followed by this
        // notice.
        if (variables.isEmpty()) {
            sender.sendMessage("§7No se encontraron variables.");
            return true;
        }
        
        for (VariableData var : variables) {
            // Each line shows the name, the raw value, the type's display name, and a green check
            // for persistent or a grey cross otherwise.
            String persistentInfo = var.isPersistent() ? "§a✓" : "§7✗";
            String typeInfo = "§7(" + var.getType().getDisplayName() + ")";
            sender.sendMessage(String.format("§f%s§7: §f%s %s %s", 
                var.getName(), var.getValue(), typeInfo, persistentInfo));
        }
        
        return true;
    }
    
    /**
     * Fetches the full VariableData rather than just its value, so scope, type, flags, owner and
     * limits can all be shown.
     */
    private boolean handleInfo(CommandSender sender, String varName, VariableScope scope, String owner) {
        VariableData variable;
        
        if (scope.isGlobal()) {
            variable = variableManager.getGlobalVariable(varName);
        } else {
            variable = variableManager.getPlayerVariable(varName, owner);
        }
        
        if (variable == null) {
            sender.sendMessage("§cVariable no encontrada.");
            return true;
        }
        
        sender.sendMessage("§6=== Información de Variable ===");
        sender.sendMessage(String.format("§7Nombre: §f%s", variable.getName()));
        sender.sendMessage(String.format("§7Valor: §f%s", variable.getDisplayValue()));
        sender.sendMessage(String.format("§7Scope: §f%s", variable.getScope().getDisplayName()));
        sender.sendMessage(String.format("§7Tipo: §f%s", variable.getType().getDisplayName()));
        sender.sendMessage(String.format("§7Persistente: §f%s", variable.isPersistent() ? "Sí" : "No"));
        sender.sendMessage(String.format("§7Solo lectura: §f%s", variable.isReadOnly() ? "Sí" : "No"));
        
        // The owner line is printed only when an owner is set.
        if (variable.getOwner() != null) {
            sender.sendMessage(String.format("§7Propietario: §f%s", variable.getOwner()));
        }
        
        // Mostrar limitaciones si las hay
        VariableLimitations limits = variable.getLimitations();
        // getLimitations is dereferenced without a null check, so every variable is expected to
        // carry a limitations object. The section appears only when there is a minimum, a maximum
        // or a non-empty list of possible values; a null or empty list on its own shows nothing.
        if (limits.getMinValue() != null || limits.getMaxValue() != null || 
            (limits.getPossibleValues() != null && !limits.getPossibleValues().isEmpty())) {
            sender.sendMessage("§7§oLimitaciones:");
            if (limits.getMinValue() != null) {
                sender.sendMessage(String.format("  §7Mínimo: §f%s", limits.getMinValue()));
            }
            if (limits.getMaxValue() != null) {
                sender.sendMessage(String.format("  §7Máximo: §f%s", limits.getMaxValue()));
            }
            if (limits.getPossibleValues() != null && !limits.getPossibleValues().isEmpty()) {
                sender.sendMessage(String.format("  §7Valores posibles: §f%s", 
                    String.join(", ", limits.getPossibleValues())));
            }
        }
        
        return true;
    }
    
    private boolean handleStats(CommandSender sender) {
        // Sends two separate reports as given: the manager's runtime stats and the config
        // manager's stats for predefined variables.
        sender.sendMessage("§6=== Estadísticas del Sistema de Variables ===");
        sender.sendMessage(variableManager.getStats());
        sender.sendMessage("§7");
        sender.sendMessage("§7§oVariables predefinidas:");
        sender.sendMessage("§7" + variableManager.getConfigManager().getStats());
        return true;
    }
    
    private boolean handleReload(CommandSender sender) {
        // Any result from the reload is not checked, so the success lines follow any call that
        // returns without throwing.
        variableManager.reloadConfig();
        
        sender.sendMessage("§aConfiguración de variables recargada correctamente.");
        sender.sendMessage("§7Las nuevas variables predefinidas estarán disponibles.");
        
        return true;
    }

    
    /**
     * Maneja el comando de migración de datos
     */
    private boolean handleMigrate(CommandSender sender, String[] args) {
        // Requires displayerplugin.admin on top of the variable admin permission. The migration
        // runs on an asynchronous scheduler task so the main server thread is not held up, and the
        // method returns true at once, before any result exists.
        if (!sender.hasPermission("displayerplugin.admin")) {
            sender.sendMessage("§cNo tienes permisos para ejecutar la migración.");
            return true;
        }
        
        sender.sendMessage("§6=== Iniciando Migración del Sistema de Variables ===");
        sender.sendMessage("§e⚠️  IMPORTANTE: Se creará un backup automático antes de la migración");
        sender.sendMessage("§7Esta operación puede tardar unos momentos...");
        
        // Ejecutar migración de forma asíncrona para no bloquear el servidor
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                VariableMigrationManager migrationManager = new VariableMigrationManager(plugin, variableManager);
                // migrateAll runs off the main thread. Everything that talks to the sender is
                // posted back with runTask, since Bukkit expects its API to be used from the main
                // thread.
                VariableMigrationManager.MigrationResult result = migrationManager.migrateAll();
                
                // Volver al hilo principal para enviar mensajes
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (result.isSuccess()) {
                        sender.sendMessage("§a✅ Migración completada exitosamente!");
                        sender.sendMessage(String.format("§7• Variables migradas: §f%d", result.getMigrated()));
                        sender.sendMessage(String.format("§7• Variables omitidas: §f%d", result.getSkipped()));
                        sender.sendMessage(String.format("§7• Variables fallidas: §f%d", result.getFailed()));
                        
                        if (result.getFailed() > 0) {
                            sender.sendMessage("§eRevisa los logs del servidor para más detalles sobre las fallas.");
                        }
                        
                        sender.sendMessage("§7Los datos antiguos están respaldados en §f/migration_backup/");
                    } else {
                        sender.sendMessage("§c❌ Error en la migración: " + result.getMessage());
                        sender.sendMessage("§7Revisa los logs del servidor para más información.");
                    }
                });
                
            } catch (Exception e) {
                // Exceptions from creating or running the migration are caught inside the async
                // task, where nothing else would report them. Their message is then relayed to the
                // sender on the main thread.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    sender.sendMessage("§c❌ Error inesperado durante la migración: " + e.getMessage());
                    sender.sendMessage("§7Revisa los logs del servidor para más detalles.");
                });
            }
        });
        
        return true;
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Builds candidates by position, then keeps those that start with the word being typed,
        // ignoring case, and sorts them. Position 1 offers variable names plus special words,
        // position 2 offers operations and flags, and later positions offer player names after
        // --player or sample values for create and set.
        List<String> completions = new ArrayList<>();
        
        if (args.length == 1) {
            // Primer argumento: nombres de variables existentes o comandos especiales
            completions.addAll(getExistingVariableNames(sender));
            completions.addAll(Arrays.asList("list", "stats", "reload", "migrate", "welcome"));
        } else if (args.length == 2) {
            // Segundo argumento: operaciones
            String[] operations = {"create", "set", "get", "add", "sub", "delete", "info"};
            completions.addAll(Arrays.asList(operations));
            
            // También permitir flags directamente
            if (!args[args.length - 1].contains("--")) {
                completions.add("--player");
                // --me is offered only to players and --all only to holders of
                // displayerplugin.admin, matching the checks in handleVariableOperation.
                if (sender instanceof Player) {
                    completions.add("--me");
                }
                if (sender.hasPermission("displayerplugin.admin")) {
                    completions.add("--all");
                }
            }
        } else if (args.length >= 3) {
            // lastArg is the partial word being completed. From the third word on, the choice
            // depends on the word before it and on the operation at args[1].
            String lastArg = args[args.length - 1];
            
            // The word after --player is the player name.
            if (args[args.length - 2].equalsIgnoreCase("--player")) {
                // Sugerir nombres de jugadores online
                completions.addAll(Bukkit.getOnlinePlayers()
                             .stream()
                             .map(Player::getName)
                             .collect(Collectors.toList()));
            } else if (!lastArg.startsWith("--")) {
                // Sugerir valores según la operación
                String operation = args[1];
                // args[1] is compared as typed, so only lowercase create or set trigger these
                // sample values.
                if (operation.equals("create") || operation.equals("set")) {
                    completions.addAll(Arrays.asList("0", "1", "true", "false", "\"\"", "online", "offline"));
                }
            }
        }
        
        // Filtrar según lo que el usuario está escribiendo
        return completions.stream()
                .filter(completion -> completion.toLowerCase()
                .startsWith(args[args.length - 1].toLowerCase()))
                .sorted()
                           .collect(Collectors.toList());
    }
    
    /**
     * Global names come first, then the sender's own player variables when the sender is a player.
     * The console sees only global names.
     */
    private List<String> getExistingVariableNames(CommandSender sender) {
        List<String> names = new ArrayList<>();
        
        // Variables globales
        names.addAll(variableManager.getAllGlobalVariables()
                     .stream()
                     .map(VariableData::getName)
                     .collect(Collectors.toList()));
        
        // Variables de jugador si es un jugador
        if (sender instanceof Player) {
            Player player = (Player) sender;
            names.addAll(variableManager.getPlayerVariables(player.getName())
                         .stream()
                         .map(VariableData::getName)
                         .collect(Collectors.toList()));
        }
        
        return names;
    }

    /**
     * Maneja el sistema de bienvenida
     */
    private boolean handleWelcome(CommandSender sender, String[] args) {
        // args[0] is welcome and args[1] the subcommand, lower-cased so ENABLE also works. A bare
        // welcome or an unknown subcommand shows the welcome help.
        if (args.length < 2) {
            showWelcomeHelp(sender);
            return true;
        }

        String subCommand = args[1].toLowerCase();
        
        switch (subCommand) {
            case "enable":
                return handleWelcomeEnable(sender);
            case "disable":
                return handleWelcomeDisable(sender);
            case "message":
                return handleWelcomeMessage(sender, args);
            case "delay":
                return handleWelcomeDelay(sender, args);
            case "test":
                return handleWelcomeTest(sender);
            case "info":
                return handleWelcomeInfo(sender);
            case "migrate":
                return handleWelcomeMigrate(sender);
            default:
                showWelcomeHelp(sender);
                return true;
        }
    }

    private void showWelcomeHelp(CommandSender sender) {
        sender.sendMessage("§6=== Sistema de Bienvenida ===");
        sender.sendMessage("§e/dp var welcome enable §7- Activar sistema de bienvenida");
        sender.sendMessage("§e/dp var welcome disable §7- Desactivar sistema de bienvenida");
        sender.sendMessage("§e/dp var welcome message <mensaje> §7- Configurar mensaje");
        sender.sendMessage("§e/dp var welcome delay <segundos> §7- Configurar delay");
        sender.sendMessage("§e/dp var welcome test §7- Probar mensaje de bienvenida");
        sender.sendMessage("§e/dp var welcome info §7- Ver configuración actual");
        sender.sendMessage("§e/dp var welcome migrate §7- Migrar configuración a config.yml");
        sender.sendMessage("");
        sender.sendMessage("§bEjemplos:");
        sender.sendMessage("§7/dp var welcome message \"¡Hola {player_name}, bienvenido!\"");
        sender.sendMessage("§7/dp var welcome delay 5");
        sender.sendMessage("§7/dp var welcome test");
        sender.sendMessage("§7/dp var welcome migrate");
    }

    private boolean handleWelcomeEnable(CommandSender sender) {
        // Success depends entirely on the welcome manager's return value; this method only relays
        // that boolean to the sender.
        boolean success = plugin.getWelcomeManager().setWelcomeEnabled(true);
        if (success) {
            sender.sendMessage("§aSistema de bienvenida §lactivado§a.");
            sender.sendMessage("§7Configurado tanto en config.yml como en variables");
        } else {
            sender.sendMessage("§cError al activar el sistema de bienvenida.");
        }
        return true;
    }

    private boolean handleWelcomeDisable(CommandSender sender) {
        boolean success = plugin.getWelcomeManager().setWelcomeEnabled(false);
        if (success) {
            sender.sendMessage("§cSistema de bienvenida §ldesactivado§c.");
            sender.sendMessage("§7Configurado tanto en config.yml como en variables");
        } else {
            sender.sendMessage("§cError al desactivar el sistema de bienvenida.");
        }
        return true;
    }

    private boolean handleWelcomeMessage(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("§cUso: /dp var welcome message <mensaje>");
            return true;
        }

        // Reconstruir el mensaje completo desde los argumentos
        StringBuilder message = new StringBuilder();
        for (int i = 2; i < args.length; i++) {
            if (message.length() > 0) {
                message.append(" ");
            }
            message.append(args[i]);
        }
        
        String welcomeMessage = message.toString();
        
        // If every word after message is blank, the joined text trims to empty and is rejected
        // before reaching the manager.
        if (welcomeMessage.trim().isEmpty()) {
            sender.sendMessage("§cEl mensaje no puede estar vacío.");
            return true;
        }

        // Placeholders such as {player_name} are stored as typed here. Only the test subcommand
        // resolves them, against the sender.
        boolean success = plugin.getWelcomeManager().setWelcomeMessage(welcomeMessage);
        if (success) {
            sender.sendMessage("§aMensaje de bienvenida actualizado:");
            sender.sendMessage("§7" + welcomeMessage);
            sender.sendMessage("§7Configurado tanto en config.yml como en variables");
        } else {
            sender.sendMessage("§cError al actualizar el mensaje de bienvenida.");
        }
        return true;
    }

    private boolean handleWelcomeDelay(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("§cUso: /dp var welcome delay <segundos>");
            return true;
        }

        try {
            // Whole seconds only: 2.5 or abc raise NumberFormatException and get the number
            // message. The range check is inclusive, so 0 and 60 pass while -1 and 61 are
            // rejected.
            int delay = Integer.parseInt(args[2]);
            if (delay < 0 || delay > 60) {
                sender.sendMessage("§cEl delay debe estar entre 0 y 60 segundos.");
                return true;
            }

            boolean success = plugin.getWelcomeManager().setWelcomeDelay(delay);
            if (success) {
                sender.sendMessage(String.format("§aDelay de bienvenida establecido en §f%d §asegundos.", delay));
                sender.sendMessage("§7Configurado tanto en config.yml como en variables");
            } else {
                sender.sendMessage("§cError al actualizar el delay de bienvenida.");
            }
        } catch (NumberFormatException e) {
            sender.sendMessage("§cEl delay debe ser un número válido.");
        }
        return true;
    }

    private boolean handleWelcomeTest(CommandSender sender) {
        // A Player is needed because placeholders are resolved against that player.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cEste comando solo puede ser usado por jugadores.");
            return true;
        }

        // Obtener mensaje de bienvenida
        String welcomeMessage = variableManager.getVariableValue("welcome_message", VariableScope.GLOBAL, null);
        // Both settings are read from the global variables welcome_message and welcome_enabled,
        // not from the welcome manager. The system counts as enabled only when the stored text is
        // exactly on; null or any other text reports it as disabled.
        String welcomeEnabled = variableManager.getVariableValue("welcome_enabled", VariableScope.GLOBAL, null);

        if (!"on".equals(welcomeEnabled)) {
            sender.sendMessage("§cEl sistema de bienvenida está desactivado.");
            return true;
        }

        if (welcomeMessage == null || welcomeMessage.trim().isEmpty()) {
            sender.sendMessage("§cNo hay mensaje de bienvenida configurado.");
            return true;
        }

        // Procesar variables en el mensaje
        VariableResolver resolver = new VariableResolver(plugin);
        // A new resolver is made for each test, and the resolved text goes only to the sender, so
        // the test announces nothing to other players.
        String resolvedMessage = resolver.resolveVariables(welcomeMessage, (Player) sender);

        sender.sendMessage("§6=== Prueba de Mensaje de Bienvenida ===");
        sender.sendMessage(resolvedMessage);
        sender.sendMessage("§7§oMensaje mostrado arriba es una prueba.");

        return true;
    }

    private boolean handleWelcomeInfo(CommandSender sender) {
        // getDetailedInfo returns one multi-line string. Each line is sent as its own message, so
        // each one gets the grey prefix.
        String info = plugin.getWelcomeManager().getDetailedInfo();
        sender.sendMessage("§6=== Configuración de Bienvenida ===");
        // Dividir el mensaje en líneas para mejor formato
        String[] lines = info.split("\n");
        for (String line : lines) {
            sender.sendMessage("§7" + line);
        }
        return true;
    }
    
    /**
     * Maneja el comando de migración desde el sistema de bienvenida
     */
    private boolean handleWelcomeMigrate(CommandSender sender) {
        // Unlike the full migration, this runs synchronously on the calling thread, and its
        // outcome is only the boolean from migrateToConfig.
        sender.sendMessage("§7Migrando configuración de variables a config.yml...");
        
        boolean success = plugin.getWelcomeManager().migrateToConfig();
        
        if (success) {
            sender.sendMessage("§a¡Migración completada exitosamente!");
            sender.sendMessage("§7La configuración ahora se lee desde config.yml");
            sender.sendMessage("§7Puedes editar config.yml directamente para futuras configuraciones");
        } else {
            sender.sendMessage("§cError durante la migración. Revisa los logs del servidor.");
        }
        
        return true;
    }
}
