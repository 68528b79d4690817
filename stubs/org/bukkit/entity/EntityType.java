// Stand-in for the server API (Bukkit/Spigot), which no reachable registry serves: only what the plug-in calls.
package org.bukkit.entity;

/** The entity types that the plug-in names. */
public enum EntityType {
    PLAYER, ZOMBIE, ZOMBIE_VILLAGER, HUSK, SKELETON, STRAY, WITHER_SKELETON
}
