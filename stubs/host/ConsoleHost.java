// Stand-in for the game server that loads the plug-in: a console host, not a server.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads the plug-in named by plugin.yml, enables it, ticks the scheduler 20 times a second on
 * this thread and runs the lines of the console protocol (see README.md).
 */
public class ConsoleHost {
    private static final long TICK_MILLIS = 50;

    private final Server server;
    private final File dataFolder;
    private final CommandSender console;
    private JavaPlugin plugin;
    private long nextTickAt = System.currentTimeMillis() + TICK_MILLIS;

    public ConsoleHost(File dataFolder, PrintStream out) {
        this.dataFolder = dataFolder;
        this.server = new Server(out);
        // Bukkit.setServer in this stub just replaces the stored server, while Bukkit's own
        // setServer throws once a server is already set, so here a second ConsoleHost quietly
        // takes over the static server.
        Bukkit.setServer(server);
        this.console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                server.print("[console] " + message);
            }

            @Override
            public String getName() {
                return "CONSOLE";
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }
        };
    }

    public static void main(String[] args) throws Exception {
        ConsoleHost host = new ConsoleHost(new File(args.length > 0 ? args[0] : "run/plugins/DisplayerPlugin"), System.out);
        host.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                host.server.print("[host] input closed: " + e.getMessage());
            }
            lines.add("stop");
        }, "Console-Reader");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(Math.max(0, host.nextTickAt - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            host.tickIfDue();
            if (line != null && !host.handle(line)) {
                break;
            }
        }
        host.stop();
    }

    /** Reads plugin.yml from the classpath, creates its main class and enables it. */
    public JavaPlugin start() throws ReflectiveOperationException, IOException {
        YamlConfiguration description = new YamlConfiguration();
        try (InputStream in = ConsoleHost.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("plugin.yml is not on the classpath");
            }
            description.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        ConfigurationSection permissions = description.getConfigurationSection("permissions");
        if (permissions != null) {
            for (String node : permissions.getValues(false).keySet()) {
                if ("true".equals(permissions.getString(node + ".default"))) {
                    server.getDefaultPermissions().add(node);
                }
            }
        }
        plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, dataFolder, description);
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        plugin.onDisable();
        server.getScheduler().cancelTasks(plugin);
        server.getPluginManager().unregisterAll(plugin);
    }

    /** Runs one line of the console protocol; false for "stop". */
    public boolean handle(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "", "#" -> { }
                case "stop" -> {
                    return false;
                }
                case "wait" -> tickFor((long) (Double.parseDouble(words[1]) * 1000));
                case "join" -> join(words[1]);
                case "op" -> online(words[1]).setOp(true);
                case "quit" -> {
                    Player player = online(words[1]);
                    server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                    server.removePlayer(player);
                }
                case "kill" -> {
                    Player killer = online(words[1]);
                    Player victim = online(words[2]);
                    killer.getInventory().setItemInMainHand(new ItemStack(Material.valueOf(words[3])));
                    victim.setKiller(killer);
                    server.getPluginManager().callEvent(new PlayerDeathEvent(victim, victim.getName() + " was slain by " + killer.getName()));
                    victim.setKiller(null);
                }
                case "death" -> server.getPluginManager().callEvent(new PlayerDeathEvent(online(words[1]), rest(words, 2)));
                case "break" -> server.getPluginManager().callEvent(
                        new BlockBreakEvent(new Block(Material.valueOf(words[2])), online(words[1])));
                case "mobkill" -> {
                    LivingEntity mob = new LivingEntity(EntityType.valueOf(words[2]));
                    mob.setKiller(online(words[1]));
                    server.getPluginManager().callEvent(new EntityDeathEvent(mob));
                }
                case "as" -> dispatch(online(words[1]), rest(words, 2), false);
                case "tab" -> {
                    boolean asPlayer = words.length > 2 && words[1].equals("as");
                    String partial = line.substring(line.indexOf('/'));
                    dispatch(asPlayer ? online(words[2]) : console, partial, true);
                }
                default -> {
                    if (!words[0].startsWith("/")) {
                        throw new IllegalArgumentException("unknown line: " + line);
                    }
                    dispatch(console, line.trim(), false);
                }
            }
        } catch (RuntimeException e) {
            server.print("[host] " + e);
            if (!(e instanceof IllegalArgumentException || e instanceof IndexOutOfBoundsException)) {
                plugin.getLogger().log(Level.SEVERE, "Unhandled exception running: " + line, e);
            }
        }
        return true;
    }

    /** Runs a command line as the sender, or prints its tab completions as "[tab] a b c". */
    private void dispatch(CommandSender sender, String commandLine, boolean complete) {
        String[] parts = commandLine.substring(1).split(" ", -1);
        String label = parts[0];
        PluginCommand command = plugin.getCommands().stream()
                .filter(c -> c.getName().equalsIgnoreCase(label) || c.getAliases().contains(label.toLowerCase()))
                .findFirst().orElse(null);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (complete) {
            List<String> completions = command.tabComplete(sender, label, args);
            server.print(("[tab] " + String.join(" ", completions)).trim());
        } else {
            command.execute(sender, label, Arrays.stream(args).filter(a -> !a.isEmpty()).toArray(String[]::new));
        }
    }

    private void join(String name) {
        if (server.getPlayer(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        Player player = new Player(server, name);
        server.addPlayer(player);
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private Player online(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static String rest(String[] words, int from) {
        return String.join(" ", Arrays.copyOfRange(words, from, words.length));
    }

    /** Keeps ticking in real time for that long. */
    public void tickFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        for (long now = System.currentTimeMillis(); now < end; now = System.currentTimeMillis()) {
            try {
                Thread.sleep(Math.max(1, Math.min(end, nextTickAt) - now));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            tickIfDue();
        }
    }

    private void tickIfDue() {
        while (System.currentTimeMillis() >= nextTickAt) {
            server.getScheduler().tick();
            nextTickAt += TICK_MILLIS;
        }
    }
}
