// Stand-in for the server API (Bukkit/Spigot), which no reachable registry serves: only what the plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    public BukkitTask runTaskLater(Plugin plugin, long delay) {
        return plugin.getServer().getScheduler().runTaskLater(plugin, this, delay);
    }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return plugin.getServer().getScheduler().runTaskTimer(plugin, this, delay, period);
    }
}
