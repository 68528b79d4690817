// Stand-in for the server API (Bukkit/Spigot), which no reachable registry serves: only what the plug-in calls.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
