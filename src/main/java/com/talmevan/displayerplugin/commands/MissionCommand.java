/*
 * Runs the mission subcommands and their tab completion on top of the MissionManager that the
 * plugin exposes. onCommand checks a base permission and dispatches on the lowercased first word,
 * and each handler then checks its own permission, validates its arguments and reads or changes
 * missions through the manager. create and add pass the typed text through the plugin's variable
 * resolver, giving it the sender when the sender is a player. add also changes the mission object
 * in place, gives the new objective a sequential ID, saves and rebroadcasts. Tab completion offers
 * subcommands, active mission IDs and, for update, the objective IDs of the chosen mission.
 */
package com.talmevan.displayerplugin.commands;

import com.talmevan.displayerplugin.Main;
import com.talmevan.displayerplugin.managers.MissionData;
import com.talmevan.displayerplugin.managers.MissionManager;
import com.talmevan.displayerplugin.managers.ObjectiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Comando principal para gestionar misiones y objetivos
 * 
 * Subcomandos disponibles:
 * - create <id> <título> - Crea nueva misión
 * - add <id_misión> <objetivo> - Agrega objetivo a la misión
 * - show <id> - Muestra misión con detalles
 * - update <id_misión> <id_objetivo> <bool> - Actualiza objetivo
 * - remove <id> - Elimina misión
 * - list - Lista misiones activas
 * - clear - Elimina todas las misiones
 * - hide <id> - Informa sobre la visibilidad de la misión
 * - reload - Recarga configuración
 */
public class MissionCommand extends CommandBase {
    
    /**
     * Taken from the plugin once, in the constructor, so the plugin must have its mission manager
     * ready before this command is built, and this command keeps using that instance.
     */
    private final MissionManager missionManager;
    
    public MissionCommand(Main plugin) {
        super(plugin);
        this.missionManager = plugin.getMissionManager();
    }
    
    /**
     * Unknown words show the full help instead of an error, and "delete" is an alias for remove.
     * Every branch returns true, so Bukkit's usage message never appears.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Verificar permisos base
        if (!checkPermission(sender, "displayerplugin.mission")) {
            return true;
        }
        
        if (args.length == 0) {
            showHelp(sender);
            return true;
        }
        
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "create":
                return handleCreate(sender, args);
            case "add":
                return handleAdd(sender, args);
            case "show":
                return handleShow(sender, args);
            case "remove":
            case "delete":
                return handleRemove(sender, args);
            case "update":
                return handleUpdate(sender, args);
            case "list":
                return handleList(sender, args);
            case "clear":
                return handleClear(sender, args);
            case "reload":
                return handleReload(sender, args);
            case "hide":
                return handleHide(sender, args);
            default:
                showHelp(sender);
                return true;
        }
    }
    
    /**
     * CREATE: Crea una nueva misión con título. Los objetivos se agregan por separado.
     * Uso: /dp mission create <id> <título>
     * Ejemplo: /dp mission create quest1 "Derrota al Dragón"
     */
    private boolean handleCreate(CommandSender sender, String[] args) {
        if (!checkPermission(sender, "displayerplugin.mission.create")) {
            return true;
        }
        
        // args[0] is "create", so an ID and at least one title word are needed.
        if (args.length < 3) {
            sender.sendMessage(ChatColor.RED + "Uso: /dp mission create <id> <titulo>");
            sender.sendMessage(ChatColor.GRAY + "Ejemplo: /dp mission create quest1 \"Derrota al Dragón\"");
            sender.sendMessage(ChatColor.GRAY + "Luego usa " + ChatColor.WHITE + "/dp mission add <objetivo> " + ChatColor.GRAY + "para agregar objetivos");
            return true;
        }
        
        // Every word after the ID is part of the title, joined with single spaces, as for the
        // objectives of add.
        String id = args[1];
        String title = buildStringFromArgs(args, 2);
        
        // Resolver variables avanzadas en el título
        Player player = sender instanceof Player ? (Player) sender : null;
        // A console sender resolves with a null player, so any variables tied to a player depend
        // on how the resolver handles null.
        String resolvedTitle = plugin.getVariableResolver().resolveVariablesAdvanced(title, player);
        
        // Crear misión vacía (sin objetivos iniciales)
        List<ObjectiveData> emptyObjectives = new ArrayList<>();
        
        // The mission starts with no objectives; a false result is reported to the sender as an ID
        // already in use.
        boolean success = missionManager.createMission(id, resolvedTitle, emptyObjectives);
        
        if (success) {
            // The reply and the log show the title as typed, while the mission stores the resolved
            // title.
            sender.sendMessage(ChatColor.GREEN + "Misión creada: " + ChatColor.WHITE + title + " " + ChatColor.GRAY + "(ID: " + id + ")");
            sender.sendMessage(ChatColor.GRAY + "Usa " + ChatColor.WHITE + "/dp mission add <objetivo> " + ChatColor.GRAY + "para agregar objetivos a esta misión");
            plugin.getLogger().info(sender.getName() + " creó la misión: " + id + " - " + title);
        } else {
            sender.sendMessage(ChatColor.RED + "Ya existe una misión con ID '" + id + "'");
        }
        
        return true;
    }
    
    /**
     * ADD: Agrega un objetivo a una misión
     * Uso: /dp mission add <id_mision> <objetivo>
     * Ejemplo: /dp mission add quest1 "Mata al Dragón Ender"
     */
    private boolean handleAdd(CommandSender sender, String[] args) {
        if (!checkPermission(sender, "displayerplugin.mission.add")) {
            return true;
        }
        
        // Only the mission ID is required here; a missing objective text is caught after the join,
        // when the builder is still empty.
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Uso: /dp mission add <id_mision> <objetivo>");
            sender.sendMessage(ChatColor.GRAY + "Ejemplo: /dp mission add quest1 \"Mata al Dragón Ender\"");
            return true;
        }
        
        String missionId = args[1];
        
        // Obtener todo el texto del objetivo
        StringBuilder objectiveText = new StringBuilder();
        // Joins every word from index 2 with single spaces. For example,
        // ["add","quest1","Mata","al","Dragón"] gives "Mata al Dragón". Quote marks the sender
        // types are kept as part of the text.
        for (int i = 2; i < args.length; i++) {
            if (objectiveText.length() > 0) objectiveText.append(" ");
            objectiveText.append(args[i]);
        }
        
        if (objectiveText.length() == 0) {
            sender.sendMessage(ChatColor.RED + "Debes especificar el texto del objetivo");
            return true;
        }
        
        // Verificar que la misión existe
        MissionData mission = missionManager.getMission(missionId);
        if (mission == null) {
            sender.sendMessage(ChatColor.RED + "Misión no encontrada: " + ChatColor.WHITE + missionId);
            sender.sendMessage(ChatColor.GRAY + "Usa " + ChatColor.WHITE + "/dp mission list " + ChatColor.GRAY + "para ver misiones disponibles");
            return true;
        }
        
        // Resolver variables avanzadas en el objetivo
        Player player = sender instanceof Player ? (Player) sender : null;
        String resolvedObjectiveText = plugin.getVariableResolver().resolveVariablesAdvanced(objectiveText.toString(), player);
        
        // Crear nuevo objetivo con ID secuencial (obj_1, obj_2, etc.)
        String objectiveId = "obj_" + (mission.getTotalObjectivesCount() + 1);
        // The typed text goes in first, so addObjective keeps it as the original and its variables
        // are resolved again later; the objective then shows the resolved text.
        ObjectiveData newObjective = new ObjectiveData(objectiveId, objectiveText.toString(), false);
        
        // Agregar objetivo a la misión
        mission.addObjective(newObjective);
        // The description is set before the save and the broadcast, so both carry the resolved
        // text. The mission was changed in place through the object getMission returned, so the
        // explicit save and the resend are what persist the change and push it out again.
        newObjective.updateDescription(resolvedObjectiveText);
        
        // Guardar cambios
        missionManager.saveMissions();
        
        // Re-enviar misión actualizada
        missionManager.broadcastMissionCreate(mission);
        
        sender.sendMessage(ChatColor.GREEN + "Objetivo agregado a " + ChatColor.WHITE + mission.getTitle());
        sender.sendMessage(ChatColor.GRAY + "Objetivo original: " + ChatColor.WHITE + objectiveText.toString());
        sender.sendMessage(ChatColor.GRAY + "Objetivo resuelto: " + ChatColor.WHITE + resolvedObjectiveText);
        // The count is read after addObjective, so it includes the objective just added.
        sender.sendMessage(ChatColor.GRAY + "Total objetivos: " + ChatColor.WHITE + mission.getTotalObjectivesCount());
        
        plugin.getLogger().info(sender.getName() + " agregó objetivo a misión " + missionId + ": " + objectiveText.toString());
        
        return true;
    }
    
    /**
     * SHOW: Display general mission information.
     * Uso: /dp mission show <id>
     */
    private boolean handleShow(CommandSender sender, String[] args) {
        if (!checkPermission(sender, "displayerplugin.mission.show")) {
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Uso: /dp mission show <id>");
            sender.sendMessage(ChatColor.GRAY + "Ejemplo: /dp mission show quest1");
            return true;
        }
        
        String id = args[1];
        MissionData mission = missionManager.getMission(id);
        
        if (mission == null) {
            sender.sendMessage(ChatColor.RED + "Misión no encontrada: " + ChatColor.WHITE + id);
            sender.sendMessage(ChatColor.GRAY + "Usa " + ChatColor.WHITE + "/dp mission list " + ChatColor.GRAY + "para ver misiones disponibles");
            return true;
        }
        
        sender.sendMessage(ChatColor.GOLD + "=== MISIÓN: " + mission.getTitle() + " ===");
        sender.sendMessage(ChatColor.GRAY + "ID: " + ChatColor.WHITE + mission.getId());
        sender.sendMessage(ChatColor.GRAY + "Objetivos: " + ChatColor.WHITE + mission.getCompletedObjectivesCount() + "/" + mission.getTotalObjectivesCount());
        // Progress is scaled by 100 and shown with one decimal. For example, 1 of 2 objectives
        // done with a progress of 0.5 prints "50.0%".
        sender.sendMessage(ChatColor.GRAY + "Progreso: " + ChatColor.WHITE + String.format("%.1f%%", mission.getProgress() * 100.0));
        
        // A mission with no objectives gets a hint showing its own ID in the add syntax.
        if (mission.getTotalObjectivesCount() > 0) {
            sender.sendMessage(ChatColor.GRAY + "Objetivos:");
            for (ObjectiveData objective : mission.getObjectives()) {
                // Completed objectives show a green check and open ones a red circle, the same
                // symbols list uses.
                String status = objective.isCompleted() ? ChatColor.GREEN + "✓" : ChatColor.RED + "○";
                sender.sendMessage("  " + status + " " + ChatColor.WHITE + objective.getDescription());
            }
        } else {
            sender.sendMessage(ChatColor.GRAY + "Esta misión no tiene objetivos aún.");
            sender.sendMessage(ChatColor.GRAY + "Usa " + ChatColor.WHITE + "/dp mission add " + mission.getId() + " <objetivo> " + ChatColor.GRAY + "para agregar uno");
        }
        
        return true;
    }
    
    /**
     * REMOVE: Eliminar una misión completamente.
     * Uso: /dp mission remove <id>
     */
    private boolean handleRemove(CommandSender sender, String[] args) {
        if (!checkPermission(sender, "displayerplugin.mission.remove")) {
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Uso: /dp mission remove <id>");
            return true;
        }
        
        String id = args[1];
        // A false result is reported as a mission that was not found.
        boolean success = missionManager.removeMission(id);
        
        if (success) {
            sender.sendMessage(ChatColor.GREEN + "Misión eliminada: " + ChatColor.WHITE + id);
        } else {
            sender.sendMessage(ChatColor.RED + "Misión no encontrada: " + ChatColor.WHITE + id);
        }
        
        return true;
    }
    
    /**
     * UPDATE: Actualizar el estado de un objetivo específico.
     * Uso: /dp mission update <mission_id> <objective_id> <true/false>
     */
    private boolean handleUpdate(CommandSender sender, String[] args) {
        if (!checkPermission(sender, "displayerplugin.mission.update")) {
            return true;
        }
        
        if (args.length < 4) {
            sender.sendMessage(ChatColor.RED + "Uso: /dp mission update <mission_id> <objective_id> <true/false>");
            sender.sendMessage(ChatColor.GRAY + "Ejemplo: /dp mission update quest1 obj_1 true");
            return true;
        }
        
        String missionId = args[1];
        String objectiveId = args[2];
        // Boolean.parseBoolean gives true only for "true" in any case. Any other word, such as
        // "yes" or "1", marks the objective as not completed.
        boolean completed = Boolean.parseBoolean(args[3]);
        
        // A false result is reported as an objective not found, naming it as mission.objective.
        boolean success = missionManager.updateObjective(missionId, objectiveId, completed);
        
        if (success) {
            sender.sendMessage(ChatColor.GREEN + "Objetivo actualizado: " + ChatColor.WHITE + missionId + "." + objectiveId + " → " + completed);
        } else {
            sender.sendMessage(ChatColor.RED + "Objetivo no encontrado: " + ChatColor.WHITE + missionId + "." + objectiveId);
        }
        
        return true;
    }
    
    /**
     * LIST: Display active missions with summarized information.
     * Uso: /dp mission list
     */
    private boolean handleList(CommandSender sender, String[] args) {
        if (!checkPermission(sender, "displayerplugin.mission.list")) {
            return true;
        }
        
        // Only the missions the manager returns as active are listed, while show, add and hide
        // look a mission up directly by ID.
        List<MissionData> missions = missionManager.getActiveMissions();
        
        if (missions.isEmpty()) {
            sender.sendMessage(ChatColor.GRAY + "No hay misiones activas");
            return true;
        }
        
        sender.sendMessage(ChatColor.GOLD + "=== MISIONES ACTIVAS ===");
        for (MissionData mission : missions) {
            // Prints one summary line per mission. For example, ID quest1 titled Dragón with 1 of
            // 3 done gives "quest1 - Dragón (1/3 objetivos)", with colour codes between the parts.
            sender.sendMessage(String.format("%s%s %s- %s%s %s(%d/%d objetivos)", 
                ChatColor.YELLOW, mission.getId(), ChatColor.GRAY, ChatColor.WHITE, mission.getTitle(), ChatColor.GRAY,
                mission.getCompletedObjectivesCount(), mission.getTotalObjectivesCount()));
            
            // Mostrar objetivos
            for (ObjectiveData objective : mission.getObjectives()) {
                String status = objective.isCompleted() ? ChatColor.GREEN + "✓" : ChatColor.RED + "○";
                sender.sendMessage(String.format("  %s %s%s", status, ChatColor.GRAY, objective.getDescription()));
            }
        }
        
        return true;
    }
    
    /**
     * CLEAR: Eliminar todas las misiones activas.
     * Uso: /dp mission clear
     */
    private boolean handleClear(CommandSender sender, String[] args) {
        if (!checkPermission(sender, "displayerplugin.mission.clear")) {
            return true;
        }
        
        // Removes all missions with no confirmation and no arguments.
        missionManager.removeAllMissions();
        sender.sendMessage(ChatColor.GREEN + "Todas las misiones han sido eliminadas");
        return true;
    }
    
    /**
     * RELOAD: Recargar configuración de misiones.
     * Uso: /dp mission reload
     */
    private boolean handleReload(CommandSender sender, String[] args) {
        if (!checkPermission(sender, "displayerplugin.mission.reload")) {
            return true;
        }
        
        missionManager.reload();
        sender.sendMessage(ChatColor.GREEN + "Sistema de misiones recargado");
        return true;
    }
    
    /**
     * HIDE: Verifica que la misión existe e informa que la visibilidad se controla desde el cliente.
     * Uso: /dp mission hide <id>
     */
    private boolean handleHide(CommandSender sender, String[] args) {
        if (!checkPermission(sender, "displayerplugin.mission.hide")) {
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Uso: /dp mission hide <id>");
            return true;
        }
        
        String id = args[1];
        // Nothing is changed here; the lookup only decides whether the sender gets "not found" or
        // the note about visibility.
        MissionData mission = missionManager.getMission(id);
        
        if (mission == null) {
            sender.sendMessage(ChatColor.RED + "Misión no encontrada: " + ChatColor.WHITE + id);
            return true;
        }
        
        sender.sendMessage(ChatColor.GRAY + "Nota: La visibilidad se controla desde el cliente. Usa " + ChatColor.WHITE + "/dp mission remove " + ChatColor.GRAY + "para eliminar completamente.");
        
        return true;
    }
    
    private void showHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== COMANDOS DE MISIONES ===");
        sender.sendMessage(ChatColor.YELLOW + "/dp mission create <id> <titulo> " + ChatColor.GRAY + "- Crea nueva misión");
        sender.sendMessage(ChatColor.YELLOW + "/dp mission add <id_mision> <objetivo> " + ChatColor.GRAY + "- Agrega objetivo a misión");
        sender.sendMessage(ChatColor.YELLOW + "/dp mission show <id> " + ChatColor.GRAY + "- Muestra detalles de misión");
        sender.sendMessage(ChatColor.YELLOW + "/dp mission update <mission> <objetivo> <true/false> " + ChatColor.GRAY + "- Actualiza objetivo");
        sender.sendMessage(ChatColor.YELLOW + "/dp mission remove <id> " + ChatColor.GRAY + "- Elimina misión");
        sender.sendMessage(ChatColor.YELLOW + "/dp mission list " + ChatColor.GRAY + "- Lista misiones activas");
        sender.sendMessage(ChatColor.YELLOW + "/dp mission clear " + ChatColor.GRAY + "- Elimina todas las misiones");
        sender.sendMessage(ChatColor.YELLOW + "/dp mission reload " + ChatColor.GRAY + "- Recarga configuración");
        sender.sendMessage(ChatColor.GRAY + "Permisos requeridos: " + ChatColor.YELLOW + "displayerplugin.mission.*");
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Without the base permission nothing is suggested, not even subcommand names.
        if (!checkPermission(sender, "displayerplugin.mission")) {
            return new ArrayList<>();
        }
        
        if (args.length == 1) {
            // Only the typed text is lowercased, since the candidates are already lowercase, so
            // "SH" still suggests "show".
            return Arrays.asList("create", "add", "show", "remove", "update", "list", "clear", "reload", "hide")
                .stream()
                .filter(cmd -> cmd.startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }
        
        if (args.length >= 2) {
            String subCommand = args[0].toLowerCase();
            
            switch (subCommand) {
                case "add":
                    // Autocompletado para ID de misión (primer argumento después de add)
                    if (args.length == 2) {
                        // Mission IDs are matched by case-sensitive prefix, unlike the subcommand
                        // names above.
                        return missionManager.getActiveMissions().stream()
                            .map(MissionData::getId)
                            .filter(id -> id.startsWith(args[1]))
                            .collect(Collectors.toList());
                    }
                    break;
                case "show":
                case "remove":
                case "hide":
                    if (args.length == 2) {
                        return missionManager.getActiveMissions().stream()
                            .map(MissionData::getId)
                            .filter(id -> id.startsWith(args[1]))
                            .collect(Collectors.toList());
                    }
                    break;
                case "update":
                    if (args.length == 2) {
                        return missionManager.getActiveMissions().stream()
                            .map(MissionData::getId)
                            .filter(id -> id.startsWith(args[1]))
                            .collect(Collectors.toList());
                    } else if (args.length == 3) {
                        // Suggests objective IDs, such as obj_1, from the mission named in
                        // args[1]. An unknown mission falls through to an empty list.
                        MissionData mission = missionManager.getMission(args[1]);
                        if (mission != null) {
                            return mission.getObjectives().stream()
                                .map(ObjectiveData::getId)
                                .filter(id -> id.startsWith(args[2]))
                                .collect(Collectors.toList());
                        }
                    } else if (args.length == 4) {
                        // Both values are returned unfiltered, whatever the sender has typed so
                        // far.
                        return Arrays.asList("true", "false");
                    }
                    break;
            }
        }
        
        // Returning an empty list rather than null stops Bukkit from falling back to suggesting
        // online player names.
        return new ArrayList<>();
    }
}
