// Stand-in for the server API (Bukkit/Spigot), which no reachable registry serves: only what the plug-in calls.
package org.bukkit;

import java.io.PrintStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server as the plug-in sees it: online players, channels, listeners and the tick scheduler.
 * Everything a receiver gets is printed as one line on the host's output.
 */
public class Server {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Messenger messenger = new Messenger();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    /** Permission nodes whose plugin.yml default is true: any player has them. */
    private final Set<String> defaultPermissions = ConcurrentHashMap.newKeySet();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final PrintStream out;

    public Server(PrintStream out) {
        this.out = out;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return players;
    }

    /** The online player with that name, ignoring case, or null. */
    public Player getPlayer(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public boolean isPrimaryThread() {
        return scheduler.isMainThread();
    }

    public World getWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public Set<String> getDefaultPermissions() {
        return defaultPermissions;
    }

    public void addPlayer(Player player) {
        players.add(player);
    }

    public void removePlayer(Player player) {
        players.remove(player);
    }

    public void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }
}
