package com.talmevan.displayerplugin.listeners;

import com.talmevan.displayerplugin.Main;
import com.talmevan.displayerplugin.managers.VariableData;
import com.talmevan.displayerplugin.managers.VariableOperation;
import com.talmevan.displayerplugin.managers.VariableType;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Listener para actualizar variables en tiempo real basado en eventos del juego
 */
public class VariableUpdateListener implements Listener {
    
    private final Main plugin;
    
    public VariableUpdateListener(Main plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Registrar la conexión del jugador
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        initializePlayerVariables(player);
        
        plugin.getLogger().info("[VariableUpdate] Variables inicializadas para " + player.getName());
    }
    
    /**
     * Detectar cuando un jugador rompe bloques (para misiones)
     */
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Material blockType = event.getBlock().getType();
        
        // Contar bloques de madera para la misión
        if (blockType == Material.OAK_LOG || blockType == Material.BIRCH_LOG || 
            blockType == Material.SPRUCE_LOG || blockType == Material.JUNGLE_LOG ||
            blockType == Material.ACACIA_LOG || blockType == Material.DARK_OAK_LOG) {
            
            // Only these six log types count. The increment happens before the completion check,
            // so the check sees the count including this block.
            plugin.getVariableManager().modifyPlayerVariable("player_wood_collected", player.getName(), VariableOperation.ADD, "1");
            
            // Verificar si debe completar la misión
            checkWoodQuestCompletion(player);
        }
    }
    
    /**
     * Detectar cuando un jugador mata una entidad (para misiones)
     */
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        // The pattern match drops deaths with no player killer and binds the killer in one step.
        // Kills by mobs or the environment are not counted.
        if (event.getEntity().getKiller() instanceof Player player) {
            EntityType entityType = event.getEntity().getType();
            
            // Contar zombis
            if (entityType == EntityType.ZOMBIE || entityType == EntityType.ZOMBIE_VILLAGER || 
                entityType == EntityType.HUSK) {
                
                // Zombies, zombie villagers and husks share one counter.
                plugin.getVariableManager().modifyPlayerVariable("player_zombie_kills", player.getName(), VariableOperation.ADD, "1");
                
                // Verificar si debe completar la misión
                checkZombieQuestCompletion(player);
            }
            // Contar esqueletos
            else if (entityType == EntityType.SKELETON || entityType == EntityType.STRAY || 
                     entityType == EntityType.WITHER_SKELETON) {
                
                // Skeletons, strays and wither skeletons share one counter.
                plugin.getVariableManager().modifyPlayerVariable("player_skeleton_kills", player.getName(), VariableOperation.ADD, "1");
                
                // Verificar si debe completar la misión
                checkSkeletonQuestCompletion(player);
            }
        }
    }
    
    /**
     * Registrar la conexión del jugador sin crear variables
     */
    private void initializePlayerVariables(Player player) {
        // Only logs. No variables are created on join, so the quest checks below do nothing until
        // the counters and targets exist.
        String playerName = player.getName();
        // No crear variables automáticamente
        plugin.getLogger().info("[VariableUpdate] Jugador conectado: " + playerName + " (sin variables automáticas)");
    }
    
    /**
     * Crear variable de jugador si no existe
     */
    private void createPlayerVariableIfNotExists(String playerName, String variableName, String defaultValue) {
        // Verificar si la variable ya existe
        if (plugin.getVariableManager().getPlayerVariable(variableName, playerName) == null) {
            // Crear la variable con valor por defecto
            plugin.getVariableManager().createPlayerVariable(variableName, defaultValue, playerName, 
                                          getVariableType(variableName), true);
        }
    }
    
    /**
     * Determinar el tipo de variable basado en el nombre
     */
    private VariableType getVariableType(String variableName) {
        // This is a substring match on the name: "player_zombie_kills" gives INTEGER, while
        // "wood_quest_target" contains none of the words and gives TEXT.
        if (variableName.contains("level") || variableName.contains("kills") || 
            variableName.contains("money") || variableName.contains("collected")) {
            return VariableType.INTEGER;
        }
        return VariableType.TEXT;
    }
    
    /**
     * Verificar si el jugador completó la misión de madera
     */
    private void checkWoodQuestCompletion(Player player) {
        // Any exception is logged and swallowed, including NumberFormatException from a stored
        // value that isn't an integer. No reward is given in that case.
        try {
            VariableData woodCollected = plugin.getVariableManager().getPlayerVariable("player_wood_collected", player.getName());
            VariableData woodTarget = plugin.getVariableManager().getGlobalVariable("wood_quest_target");
            VariableData playerMoney = plugin.getVariableManager().getPlayerVariable("player_money", player.getName());
            
            // All three variables must exist, player_money included. If any is missing nothing
            // happens, even when the target has been reached.
            if (woodCollected != null && woodTarget != null && playerMoney != null) {
                int collected = Integer.parseInt(woodCollected.getValue());
                int target = Integer.parseInt(woodTarget.getValue());
                
                // Only the log that reaches the target completes it: with a target of 64, the 64th
                // log does, and later logs give no further reward.
                if (collected == target) {
                    // Completar la misión
                    plugin.getMissionManager().updateObjective("wood_collector", "obj_1", true);
                    player.sendMessage("§a§l¡Felicidades! §r§aHas completado la misión 'Recolector de Madera'");
                    player.sendMessage("§e§l+500 monedas §r§ecomo recompensa!");
                    
                    // Dar recompensa
                    plugin.getVariableManager().modifyPlayerVariable("player_money", player.getName(), VariableOperation.ADD, "500");
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[VariableUpdate] Error verificando misión de madera: " + e.getMessage());
        }
    }
    
    /**
     * Verificar si el jugador completó la misión de zombis
     */
    private void checkZombieQuestCompletion(Player player) {
        try {
            VariableData zombieKills = plugin.getVariableManager().getPlayerVariable("player_zombie_kills", player.getName());
            VariableData zombieTarget = plugin.getVariableManager().getGlobalVariable("zombie_quest_target");
            
            if (zombieKills != null && zombieTarget != null) {
                int kills = Integer.parseInt(zombieKills.getValue());
                int target = Integer.parseInt(zombieTarget.getValue());
                
                // This only marks the objective. The money reward comes from
                // checkKillQuestCompletion, checked only by the kill that reaches the target so that
                // it is given once.
                if (kills == target) {
                    // Completar el objetivo
                    plugin.getMissionManager().updateObjective("first_kills", "obj_1", true);
                    
                    // Verificar si la misión está completamente completada
                    checkKillQuestCompletion(player);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[VariableUpdate] Error verificando misión de zombies: " + e.getMessage());
        }
    }
    
    /**
     * Verificar si el jugador completó la misión de esqueletos
     */
    private void checkSkeletonQuestCompletion(Player player) {
        try {
            VariableData skeletonKills = plugin.getVariableManager().getPlayerVariable("player_skeleton_kills", player.getName());
            VariableData skeletonTarget = plugin.getVariableManager().getGlobalVariable("skeleton_quest_target");
            
            if (skeletonKills != null && skeletonTarget != null) {
                int kills = Integer.parseInt(skeletonKills.getValue());
                int target = Integer.parseInt(skeletonTarget.getValue());
                
                // Called from both the zombie and the skeleton path, so whichever counter reaches
                // its target last triggers the combined check.
                if (kills == target) {
                    // Completar el objetivo
                    plugin.getMissionManager().updateObjective("first_kills", "obj_2", true);
                    
                    // Verificar si la misión está completamente completada
                    checkKillQuestCompletion(player);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[VariableUpdate] Error verificando misión de esqueletos: " + e.getMessage());
        }
    }
    
    /**
     * Verificar si el jugador completó la misión de primeras batallas
     */
    private void checkKillQuestCompletion(Player player) {
        try {
            VariableData zombieKills = plugin.getVariableManager().getPlayerVariable("player_zombie_kills", player.getName());
            VariableData skeletonKills = plugin.getVariableManager().getPlayerVariable("player_skeleton_kills", player.getName());
            VariableData zombieTarget = plugin.getVariableManager().getGlobalVariable("zombie_quest_target");
            VariableData skeletonTarget = plugin.getVariableManager().getGlobalVariable("skeleton_quest_target");
            VariableData playerMoney = plugin.getVariableManager().getPlayerVariable("player_money", player.getName());
            
            // Needs both counters, both targets and player_money. If any one is missing, the
            // combined quest is skipped.
            if (zombieKills != null && skeletonKills != null && zombieTarget != null && skeletonTarget != null && playerMoney != null) {
                int zombies = Integer.parseInt(zombieKills.getValue());
                int skeletons = Integer.parseInt(skeletonKills.getValue());
                int zombieReq = Integer.parseInt(zombieTarget.getValue());
                int skeletonReq = Integer.parseInt(skeletonTarget.getValue());
                
                // Both counts must reach their own targets. For example, 10/10 zombies with 4/5
                // skeletons gives nothing yet.
                if (zombies >= zombieReq && skeletons >= skeletonReq) {
                    // Notificar la misión completada
                    player.sendMessage("§a§l¡Excelente! §r§aHas completado la misión 'Primeras Batallas'");
                    player.sendMessage("§e§l+1000 monedas §r§ecomo recompensa!");
                    
                    // Dar recompensa
                    plugin.getVariableManager().modifyPlayerVariable("player_money", player.getName(), VariableOperation.ADD, "1000");
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[VariableUpdate] Error verificando misión completa de kills: " + e.getMessage());
        }
    }
}
