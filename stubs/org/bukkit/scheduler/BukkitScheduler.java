// Stand-in for the server API (Bukkit/Spigot), which no reachable registry serves: only what the plug-in calls.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Sync tasks run on the main thread, the one that created the scheduler, when tick() reaches
 * their tick; the host ticks 20 times a second. Async tasks run on daemon threads at once.
 */
public class BukkitScheduler {
    private final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextTick;

        private Task(Plugin plugin, Runnable runnable, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.nextTick = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }
    }

    private final Thread mainThread = Thread.currentThread();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Scheduler-Async");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /** A period of 0 or less runs the task once. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task scheduled = new Task(plugin, task, delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task scheduled = new Task(plugin, task, 0, 0);
        async.execute(() -> run(scheduled));
        return scheduled;
    }

    public boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    /** One server tick: runs, in order, every sync task that is due. */
    public void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (task.nextTick > currentTick) {
                continue;
            }
            if (task.period > 0) {
                task.nextTick = currentTick + task.period;
            } else {
                tasks.remove(task);
            }
            run(task);
        }
    }

    public void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    private void run(Task task) {
        try {
            task.runnable.run();
        } catch (RuntimeException e) {
            task.plugin.getLogger().log(Level.WARNING, "Task of " + task.plugin.getName() + " threw an exception", e);
        }
    }
}
