// Stand-in for the server API (Bukkit/Spigot), which no reachable registry serves: only what the plug-in calls.
package org.bukkit.command;

import java.util.List;

/**
 * A command of plugin.yml. An executor that is also a TabCompleter answers the completions.
 */
public class PluginCommand extends Command {
    private CommandExecutor executor;

    public PluginCommand(String name, List<String> aliases) {
        super(name, aliases);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return executor instanceof TabCompleter completer
                ? completer.onTabComplete(sender, this, alias, args) : List.of();
    }
}
