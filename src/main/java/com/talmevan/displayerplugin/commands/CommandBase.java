package com.talmevan.displayerplugin.commands;

import com.talmevan.displayerplugin.Main;
import com.talmevan.displayerplugin.utils.DisplayerConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Base de los comandos del plugin: ejecutor y autocompletado a la vez, con las comprobaciones y
 * conversiones que comparten los subcomandos.
 */
public abstract class CommandBase implements CommandExecutor, TabCompleter {

    protected final Main plugin;

    protected CommandBase(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Sends the no-permission message itself when the sender lacks the node.
     */
    protected boolean checkPermission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        sender.sendMessage(DisplayerConstants.MSG_NO_PERMISSION);
        return false;
    }

    /**
     * Sends the usage line and returns false when fewer than min arguments were given.
     */
    protected boolean validateArgs(CommandSender sender, String[] args, int min, String usage) {
        if (args.length < min) {
            sender.sendMessage("§cUso: " + usage);
            return false;
        }
        return true;
    }

    /**
     * "@a" gives every online player, a name the online player with it, anything else nothing.
     */
    protected List<Player> getTargetPlayers(String name) {
        if ("@a".equalsIgnoreCase(name)) {
            return new ArrayList<>(plugin.getServer().getOnlinePlayers());
        }
        Player player = plugin.getServer().getPlayer(name);
        return player != null ? List.of(player) : List.of();
    }

    protected double parseDouble(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Only "true" or "false", in any case, count as a boolean.
     */
    protected boolean parseBoolean(String value, boolean fallback) {
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.parseBoolean(value);
        }
        return fallback;
    }

    protected String buildStringFromArgs(String[] args, int from) {
        return String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }
}
