// Stand-in for the server API (Bukkit/Spigot), which no reachable registry serves: only what the plug-in calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
