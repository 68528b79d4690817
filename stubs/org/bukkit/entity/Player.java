// Stand-in for the server API (Bukkit/Spigot), which no reachable registry serves: only what the plug-in calls.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/**
 * A player of the host. What it receives is printed as "[name] text" and
 * "[packet channel -> name] n bytes: hex".
 */
public class Player extends LivingEntity implements CommandSender {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean op;

    public Player(Server server, String name) {
        super(EntityType.PLAYER);
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    /** The offline-mode id: derived from the name, so it stays the same across joins. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    public World getWorld() {
        return server.getWorld("world");
    }

    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }

    @Override
    public Player getKiller() {
        return (Player) super.getKiller();
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** An op has every permission; another player only those that plugin.yml gives by default. */
    @Override
    public boolean hasPermission(String permission) {
        return op || server.getDefaultPermissions().contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    /** Refuses a channel that the plug-in has not registered as outgoing. */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin " + source.getName() + " is not registered to send on " + channel);
        }
        server.print("[packet " + channel + " -> " + name + "] " + message.length + " bytes: "
                + HexFormat.of().formatHex(message));
    }
}
