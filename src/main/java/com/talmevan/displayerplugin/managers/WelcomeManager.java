package com.talmevan.displayerplugin.managers;

import com.talmevan.displayerplugin.Main;
import com.talmevan.displayerplugin.utils.VariableResolver;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Gestiona el mensaje de bienvenida usando config.yml y, como respaldo,
 * el sistema de variables.
 */
public class WelcomeManager implements Listener {
    private final Main plugin;
    private final VariableManager variableManager;
    private final VariableResolver variableResolver;
    
    public WelcomeManager(Main plugin, VariableResolver variableResolver) {
        this.plugin = plugin;
        this.variableManager = plugin.getVariableManager();
        this.variableResolver = variableResolver;
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Verificar si el mensaje de bienvenida está habilitado
        if (!isWelcomeEnabled()) {
            return;
        }
        
        // Obtener el mensaje de bienvenida y delay
        String welcomeMessage = getWelcomeMessage();
        // Message and delay are read at join time and captured by the delayed task, so later
        // changes do not affect a send that is already pending.
        int delay = getWelcomeDelay();
        
        if (welcomeMessage == null || welcomeMessage.trim().isEmpty()) {
            return;
        }
        
        // Enviar el mensaje
        if (delay <= 0) {
            // Envío inmediato
            sendWelcomeMessage(player, welcomeMessage);
        } else {
            // Envío con delay usando BukkitRunnable
            new BukkitRunnable() {
                // The delay is in seconds, but runTaskLater takes ticks at 20 per second, so a
                // delay of 3 schedules the send 60 ticks later.
                @Override
                public void run() {
                    // The player may have left during the delay, in which case nothing is sent.
                    if (player.isOnline()) {
                        sendWelcomeMessage(player, welcomeMessage);
                    }
                }
            }.runTaskLater(plugin, delay * 20L); // delay en segundos * 20 ticks = 1 segundo
        }
    }
    
    /**
     * Envía el mensaje de bienvenida a un jugador específico
     */
    private void sendWelcomeMessage(Player player, String rawMessage) {
        try {
            // Resolver variables en el mensaje
            String resolvedMessage = variableResolver.resolveVariables(rawMessage, player);
            player.sendMessage(resolvedMessage);
            plugin.getLogger().info("[WelcomeManager] Mensaje de bienvenida enviado a " + player.getName());
        } catch (Exception e) {
            plugin.getLogger().warning("[WelcomeManager] Error enviando mensaje de bienvenida a " + 
                                     player.getName() + ": " + e.getMessage());
        }
    }
    
    /**
     * Envía un mensaje de bienvenida personalizado a un jugador específico
     */
    public void sendCustomWelcomeMessage(Player player, String customMessage) {
        // Verificar si el sistema está habilitado según el sistema de variables
        String welcomeEnabled = variableManager.getVariableValue("welcome_enabled", 
            VariableScope.GLOBAL, null);
        // Reads only the global variable, not config.yml. Any value other than exactly "on"
        // (case-sensitive), including a missing variable, suppresses the message.
        if (!"on".equals(welcomeEnabled)) {
            return;
        }
        
        // Resolver las variables en el mensaje personalizado
        String resolvedMessage = variableResolver.resolveVariables(customMessage, player);
        player.sendMessage(resolvedMessage);
    }
    
    /**
     * Verifica si el sistema de bienvenida está habilitado
     * Prioridad: config.yml -> sistema de variables
     * @return true si está habilitado
     */
    public boolean isWelcomeEnabled() {
        // Primero verificar si existe config value
        if (plugin.getConfig().contains("welcome.enabled")) {
            // Once the key exists, config.yml decides even when the value is false. The variable
            // is consulted only when the key is absent.
            return plugin.getConfig().getBoolean("welcome.enabled", true);
        }
        
        // Fallback al sistema de variables
        String welcomeEnabled = variableManager.getVariableValue("welcome_enabled", 
            VariableScope.GLOBAL, null);
        // The check is case-sensitive, so "ON" or a missing variable means disabled.
        return "on".equals(welcomeEnabled);
    }
    
    /**
     * Obtiene el mensaje de bienvenida configurado
     * Prioridad: config.yml -> sistema de variables
     * @return El mensaje de bienvenida o null si no está configurado
     */
    public String getWelcomeMessage() {
        // Primero verificar config value
        if (plugin.getConfig().contains("welcome.message")) {
            // The default applies only if the key exists but holds no string value.
            return plugin.getConfig().getString("welcome.message", "¡Bienvenido a nuestro servidor!");
        }
        
        // Fallback al sistema de variables
        return variableManager.getVariableValue("welcome_message", VariableScope.GLOBAL, null);
    }
    
    /**
     * Obtiene el delay configurado para el mensaje de bienvenida
     * Prioridad: config.yml -> sistema de variables -> delay por defecto
     * @return El delay en segundos
     */
    public int getWelcomeDelay() {
        // Primero verificar config value
        if (plugin.getConfig().contains("welcome.delay")) {
            return plugin.getConfig().getInt("welcome.delay", 3);
        }
        
        // Fallback al sistema de variables
        String delayStr = variableManager.getVariableValue("welcome_delay", VariableScope.GLOBAL, null);
        try {
            // A missing variable gives null, which parseInt rejects with NumberFormatException, so
            // the default of 3 applies.
            return Integer.parseInt(delayStr);
        } catch (NumberFormatException e) {
            return 3; // Valor por defecto como backup
        }
    }
    
    /**
     * Configura el mensaje de bienvenida
     * Actualiza tanto config como sistema de variables
     * @param message El nuevo mensaje
     */
    public boolean setWelcomeMessage(String message) {
        try {
            // Actualizar config primero
            plugin.getConfig().set("welcome.message", message);
            // config.yml is saved before the variable is set. If setting the variable throws, the
            // config change stays written and false is returned.
            plugin.saveConfig();
            
            // Actualizar tambien en variables como backup
            variableManager.setGlobalVariable("welcome_message", message);
            
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("[WelcomeManager] Error configurando mensaje: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Configura el delay del mensaje de bienvenida
     * Actualiza tanto config.yml como sistema de variables
     * @param delay El delay en segundos
     * @return true si se configuró exitosamente
     */
    public boolean setWelcomeDelay(int delay) {
        // Accepts 0 to 60 seconds inclusive. A delay of 0 sends immediately on join.
        if (delay < 0 || delay > 60) {
            return false; // Validación básica
        }
        
        try {
            // Actualizar config primero
            plugin.getConfig().set("welcome.delay", delay);
            plugin.saveConfig();
            
            // Actualizar también en variables como backup
            variableManager.setGlobalVariable("welcome_delay", String.valueOf(delay));
            
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("[WelcomeManager] Error configurando delay: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Habilita o deshabilita el sistema de bienvenida
     * Actualiza tanto config.yml como sistema de variables
     * @param enabled true para habilitar
     */
    public boolean setWelcomeEnabled(boolean enabled) {
        // Stored as "on" or "off" to match the exact "on" comparison used by the variable
        // fallback.
        try {
            // Actualizar config primero
            plugin.getConfig().set("welcome.enabled", enabled);
            plugin.saveConfig();
            
            // Actualizar también en variables como backup
            variableManager.setGlobalVariable("welcome_enabled", enabled ? "on" : "off");
            
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("[WelcomeManager] Error configurando estado: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Recarga la configuración desde el config.yml
     */
    public void reloadConfig() {
        // Forzar recarga desde archivo
        plugin.reloadConfig();
        plugin.getLogger().info("[WelcomeManager] Configuración recargada desde config.yml");
    }
    
    /**
     * Obtiene información detallada del estado del sistema
     * @return String con información completa
     */
    public String getDetailedInfo() {
        boolean enabled = isWelcomeEnabled();
        String message = getWelcomeMessage();
        int delay = getWelcomeDelay();
        // The label depends only on whether welcome.enabled is in config.yml. Message and delay
        // fall back independently, so they may still come from the variables.
        String source = plugin.getConfig().contains("welcome.enabled") ? "config.yml" : "variables.yml";
        
        return String.format(
            "Sistema de Bienvenida (Fuente: %s)\n" +
            "Estado: %s\n" +
            "Delay: %d segundos\n" +
            "Mensaje: %s",
            source,
            enabled ? "§aActivado" : "§cDesactivado",
            delay,
            message != null ? message : "No configurado"
        );
    }
    
    /**
     * Obtiene estadísticas del sistema de bienvenida
     * @return String con estadísticas
     */
    public String getStats() {
        boolean enabled = isWelcomeEnabled();
        String message = getWelcomeMessage();
        int delay = getWelcomeDelay();
        
        // The message is cut to 30 characters, and "..." is appended whatever its length.
        return String.format("Sistema de Bienvenida - Estado: %s | Delay: %d segundos | Mensaje: %s",
                           enabled ? "Activado" : "Desactivado",
                           delay,
                           message != null ? message.substring(0, Math.min(message.length(), 30)) + "..." : "Ninguno");
    }
    
    /**
     * Migra la configuración del sistema de variables al config.yml
     */
    public boolean migrateToConfig() {
        try {
            // Leer desde variables
            String enabledStr = variableManager.getVariableValue("welcome_enabled", VariableScope.GLOBAL, null);
            String message = variableManager.getVariableValue("welcome_message", VariableScope.GLOBAL, null);
            String delayStr = variableManager.getVariableValue("welcome_delay", VariableScope.GLOBAL, null);
            
            // A missing variable, or any value that is not "on", migrates as disabled. A missing
            // message is written as the default text.
            boolean enabled = "on".equals(enabledStr);
            int delay = 3;
            try {
                delay = Integer.parseInt(delayStr);
            } catch (NumberFormatException e) {
                delay = 3; // Default
            }
            
            // Escribir en config
            plugin.getConfig().set("welcome.enabled", enabled);
            plugin.getConfig().set("welcome.message", message != null ? message : "¡Bienvenido a nuestro servidor!");
            plugin.getConfig().set("welcome.delay", delay);
            
            // Overwrites any existing welcome values in config.yml, and from then on those values
            // take precedence over the variables.
            plugin.saveConfig();
            
            plugin.getLogger().info("[WelcomeManager] Migración a config.yml completada");
            return true;
            
        } catch (Exception e) {
            plugin.getLogger().warning("[WelcomeManager] Error en migración: " + e.getMessage());
            return false;
        }
    }
}
