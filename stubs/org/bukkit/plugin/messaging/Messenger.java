// Stand-in for the server API (Bukkit/Spigot), which no reachable registry serves: only what the plug-in calls.
package org.bukkit.plugin.messaging;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/** The channels each plug-in may send on, and the listener of each incoming channel. */
public class Messenger {
    private final Map<Plugin, Set<String>> outgoing = new ConcurrentHashMap<>();
    private final Map<String, PluginMessageListener> incoming = new ConcurrentHashMap<>();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.computeIfAbsent(plugin, p -> ConcurrentHashMap.newKeySet()).add(channel);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.remove(plugin);
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.put(channel, listener);
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, Set.of()).contains(channel);
    }
}
