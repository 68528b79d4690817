package com.talmevan.displayerplugin.listeners;

import com.talmevan.displayerplugin.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Listener de conexión: carga las variables guardadas del jugador y le envía los temporizadores,
 * las misiones y el kill feed que ya ven los demás.
 */
public class PlayerJoinListener implements Listener {

    private final Main plugin;

    public PlayerJoinListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Variables first, so the texts synced below can already resolve this player's values.
        plugin.getVariableManager().syncPlayer(player);
        plugin.getTimerManager().syncPlayer(player);
        plugin.getMissionManager().syncPlayer(player);
        plugin.getKillFeedManager().syncPlayer(player);
    }
}
