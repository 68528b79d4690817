package com.talmevan.displayerplugin.listeners;

import com.talmevan.displayerplugin.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Listener de desconexión: olvida los textos activos del jugador y guarda sus variables antes de
 * sacarlas de la caché.
 */
public class PlayerQuitListener implements Listener {

    private final Main plugin;

    public PlayerQuitListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        plugin.getPacketManager().clearActiveTextsForPlayer(player);
        plugin.getVariableManager().savePlayerVariables(player.getName());
        plugin.getVariableManager().removeAllPlayerVariables(player.getName());
    }
}
