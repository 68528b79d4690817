// Stand-in for the server API (Bukkit/Spigot), which no reachable registry serves: only what the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

public class PlayerDeathEvent {
    private final Player entity;
    private final String deathMessage;

    public PlayerDeathEvent(Player entity, String deathMessage) {
        this.entity = entity;
        this.deathMessage = deathMessage;
    }

    public Player getEntity() {
        return entity;
    }

    public String getDeathMessage() {
        return deathMessage;
    }
}
