// Stand-in for the server API (Bukkit/Spigot), which no reachable registry serves: only what the plug-in calls.
package org.bukkit.command;

import java.util.List;

/**
 * A command of plugin.yml. An executor that is also a TabCompleter answers the completions while
 * no completer of its own is set.
 */
public class PluginCommand extends Command {
    private final String usage;
    private CommandExecutor executor;

    public PluginCommand(String name, List<String> aliases, String usage) {
        super(name, aliases);
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** Runs the executor; a false result sends the usage line of plugin.yml, if there is one. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        boolean handled = executor != null && executor.onCommand(sender, this, label, args);
        if (!handled && usage != null) {
            sender.sendMessage(usage.replace("<command>", label));
        }
        return handled;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return executor instanceof TabCompleter completer
                ? completer.onTabComplete(sender, this, alias, args) : List.of();
    }
}
