// Stand-in for the server API (Bukkit/Spigot), which no reachable registry serves: only what the plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public BukkitTask runTaskLater(Plugin plugin, long delay) {
        task = plugin.getServer().getScheduler().runTaskLater(plugin, this, delay);
        return task;
    }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this, delay, period);
        return task;
    }

    public void cancel() {
        if (task != null) {
            task.cancel();
        }
    }
}
