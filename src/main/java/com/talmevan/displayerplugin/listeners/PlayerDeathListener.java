package com.talmevan.displayerplugin.listeners;

import com.talmevan.displayerplugin.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Listener para eventos de muerte de jugadores
 * Registra muertes y asesinatos en el kill feed
 */
public class PlayerDeathListener implements Listener {
    
    private final Main plugin;
    
    public PlayerDeathListener(Main plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        // getKiller is null when no player is credited with the death. That splits the feed into
        // player kills and plain deaths.
        Player killer = victim.getKiller();
        
        if (killer != null) {
            // Muerte por otro jugador
            String weapon = getWeaponName(event);
            String weaponIcon = getWeaponIcon(event);
            
            plugin.getKillFeedManager().registerKill(killer, victim, weapon, weaponIcon);
            
        } else {
            // Muerte por otras causas
            String cause = getDeathCause(event);
            
            plugin.getKillFeedManager().registerDeath(victim, cause);
        }
    }
    
    /**
     * Obtener nombre del arma que mató al jugador
     * @param event Evento de muerte
     * @return Nombre del arma
     */
    private String getWeaponName(PlayerDeathEvent event) {
        // Returns a fallback when no player is credited. onPlayerDeath only calls this from its
        // killer branch.
        if (event.getEntity().getKiller() == null) {
            return "Unknown";
        }
        
        Player killer = event.getEntity().getKiller();
        ItemStack weapon = killer.getInventory().getItemInMainHand();
        
        // Obtener nombre del material
        String materialName = weapon.getType().name();
        
        // Convertir a formato legible
        return switch (materialName.toLowerCase()) {
            // Matching uses the lowercased Material name, so every tier folds into one label, e.g.
            // DIAMOND_AXE and WOODEN_AXE both give "Axe".
            case "wooden_sword", "stone_sword", "iron_sword", "golden_sword", "diamond_sword", "netherite_sword" -> "Sword";
            case "wooden_axe", "stone_axe", "iron_axe", "golden_axe", "diamond_axe", "netherite_axe" -> "Axe";
            case "bow" -> "Bow";
            case "crossbow" -> "Crossbow";
            case "trident" -> "Trident";
            case "wooden_pickaxe", "stone_pickaxe", "iron_pickaxe", "golden_pickaxe", "diamond_pickaxe", "netherite_pickaxe" -> "Pickaxe";
            case "wooden_shovel", "stone_shovel", "iron_shovel", "golden_shovel", "diamond_shovel", "netherite_shovel" -> "Shovel";
            case "wooden_hoe", "stone_hoe", "iron_hoe", "golden_hoe", "diamond_hoe", "netherite_hoe" -> "Hoe";
            case "fishing_rod" -> "Fishing Rod";
            // A custom display name wins. Otherwise the material name is shown in lowercase with
            // spaces, e.g. BLAZE_ROD becomes "blaze rod".
            default -> {
                // Intentar obtener el nombre personalizado del item
                if (weapon.hasItemMeta() && weapon.getItemMeta().hasDisplayName()) {
                    yield weapon.getItemMeta().getDisplayName();
                }
                // Si no hay nombre personalizado, usar el material
                yield materialName.replace("_", " ").toLowerCase();
            }
        };
    }
    
    /**
     * Obtener icono del arma
     * @param event Evento de muerte
     * @return Icono del arma
     */
    private String getWeaponIcon(PlayerDeathEvent event) {
        if (event.getEntity().getKiller() == null) {
            return "☠";
        }
        
        Player killer = event.getEntity().getKiller();
        ItemStack weapon = killer.getInventory().getItemInMainHand();
        
        // Asignar iconos basados en el tipo de arma
        return switch (weapon.getType().name().toLowerCase()) {
            // Only bows and crossbows get a distinct icon. Every other item, swords included, gets
            // the same dagger.
            case "bow", "crossbow" -> "🏹";
            case "wooden_sword", "stone_sword", "iron_sword", "golden_sword", "diamond_sword", "netherite_sword" -> "🗡";
            default -> "🗡";
        };
    }
    
    /**
     * Obtener nombre de la causa de muerte
     * @param event Evento de muerte
     * @return Causa de muerte
     */
    private String getDeathCause(PlayerDeathEvent event) {
        // A null death message yields "Unknown" instead of running the keyword checks.
        String deathMessage = event.getDeathMessage();
        
        if (deathMessage == null) {
            return "Unknown";
        }
        
        // Extraer la causa del mensaje de muerte, sin el nombre de la víctima
        String message = deathMessage.replace(event.getEntity().getName(), "").toLowerCase();
        
        // Checks run in this order and the first keyword found wins. For example, "fell into lava"
        // reports "Fall", not "Lava". Inside this branch "high place" beats "void", and any
        // unmatched message becomes "Death". A falling anvil is left to the Anvil check.
        if ((message.contains("fell") || message.contains("fall")) && !message.contains("anvil")) {
            return message.contains("high place") ? "Fall Damage" : message.contains("void") ? "Void" : "Fall";
        } else if (message.contains("drown")) {
            return "Drowning";
        } else if (message.contains("starv")) {
            return "Starvation";
        } else if (message.contains("suffocat")) {
            return "Suffocation";
        } else if (message.contains("burn") || message.contains("fire") || message.contains("lava")) {
            // Lava takes precedence over fire, which takes precedence over the generic burning
            // label.
            return message.contains("lava") ? "Lava" : message.contains("fire") ? "Fire" : "Burning";
        } else if (message.contains("lightning")) {
            return "Lightning";
        } else if (message.contains("magic") || message.contains("potion")) {
            return "Magic";
        } else if (message.contains("wither")) {
            return "Wither";
        } else if (message.contains("explosion") || message.contains("tnt")) {
            return "Explosion";
        } else if (message.contains("cactus")) {
            return "Cactus";
        } else if (message.contains("anvil")) {
            return "Anvil";
        } else {
            return "Death";
        }
    }
}
