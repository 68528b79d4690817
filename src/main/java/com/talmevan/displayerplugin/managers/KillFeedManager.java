package com.talmevan.displayerplugin.managers;

import com.talmevan.displayerplugin.Main;
import com.talmevan.displayerplugin.utils.DisplayerConstants;
import com.talmevan.displayerplugin.utils.LoggerUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Main manager for the KillFeed system.
 * Handles entry registration, lifecycle, and state management.
 * Uses the packet system to communicate with clients.
 */
public class KillFeedManager extends AbstractManager {
    
    // Data storage
    private final Map<String, KillFeedData> activeEntries = new ConcurrentHashMap<>();
    // Ends every generated id, so entries made in the same millisecond still get distinct ids.
    private final AtomicInteger idSequence = new AtomicInteger();
    
    // Configuration
    private int maxEntries = DisplayerConstants.DEFAULT_KILLFEED_MAX_ENTRIES;
    private boolean enabled = true;
    
    public KillFeedManager(Main plugin) {
        super(plugin);
        // Configuration is read and the cleanup loop starts during construction, so the plugin
        // config must already be loadable.
        initialize(); // Initialize immediately
    }
    
    @Override
    public void initialize() {
        validateInitialization();
        loadConfiguration();
        startCleanupTask();
        LoggerUtil.info("KillFeedManager initialized successfully");
    }
    
    @Override
    protected String getManagerName() {
        return "KillFeedManager";
    }
    
    /**
     * Loads configuration from the plugin config.
     */
    private void loadConfiguration() {
        this.enabled = plugin.getConfig().getBoolean("killfeed.enabled", true);
        this.maxEntries = plugin.getConfig().getInt("killfeed.max-entries", DisplayerConstants.DEFAULT_KILLFEED_MAX_ENTRIES);
        // A configured zero or negative limit becomes 1, so evicting before an insert always
        // leaves room.
        this.maxEntries = Math.max(1, this.maxEntries);
    }
    
    /**
     * Registers a new kill entry.
     * @param killer Player who made the kill
     * @param victim Killed player
     * @param weaponName Weapon name used
     * @param weaponIcon Icon/emoji for the weapon
     * @return Generated ID for the kill
     */
    public String registerKill(Player killer, Player victim, String weaponName, String weaponIcon) {
        // While disabled, callers get null and must handle it. Nothing is stored or broadcast.
        if (!enabled) {
            return null;
        }
        
        String id = generateKillId();
        KillFeedData killData = new KillFeedData(id, killer, victim, weaponName, weaponIcon);
        
        // Check if we need to remove oldest entry
        if (activeEntries.size() >= maxEntries) {
            removeOldestEntry();
        }
        
        activeEntries.put(id, killData);
        
        // Send to all online players
        broadcastKillFeedCreate(killData);
        
        LoggerUtil.info("Kill registered: {} killed {} with {}", killer.getName(), victim.getName(), weaponName);
        return id;
    }
    
    /**
     * Registers a death notification without a killer.
     * @param victim Player who died
     * @param cause Death cause
     * @return Generated ID for the death
     */
    public String registerDeath(Player victim, String cause) {
        if (!enabled) {
            return null;
        }
        
        String id = generateDeathId();
        KillFeedData deathData = new KillFeedData(id, victim, cause);
        
        // Check if we need to remove oldest entry
        if (activeEntries.size() >= maxEntries) {
            removeOldestEntry();
        }
        
        activeEntries.put(id, deathData);
        
        // Send to all online players
        broadcastKillFeedCreate(deathData);
        
        LoggerUtil.info("Death registered: {} died by {}", victim.getName(), cause);
        return id;
    }
    
    /**
     * Registers a custom kill entry with all parameters.
     * @param killerName Name of the killer player
     * @param victimName Name of the killed player
     * @param weaponName Weapon name used
     * @param weaponIcon Icon/emoji for the weapon
     * @param killType Type of kill
     * @param x X position on screen
     * @param y Y position on screen
     * @param scale Scale of the display
     * @param style Style of the display
     * @param color Color of the text
     * @param durationSeconds Duration in seconds
     * @return Generated ID for the kill
     */
    public String registerCustomKill(String killerName, String victimName, String weaponName, String weaponIcon, String killType, double x, double y, double scale, String style, String color, int durationSeconds) {
        if (!enabled) {
            return null;
        }
        
        String id = generateCustomId();
        KillFeedData killData = new KillFeedData(id, killerName, victimName, weaponName, weaponIcon, killType, x, y, scale, style, color, durationSeconds);
        
        // Check if we need to remove oldest entry
        if (activeEntries.size() >= maxEntries) {
            removeOldestEntry();
        }
        
        activeEntries.put(id, killData);
        
        // Send to all online players
        broadcastKillFeedCreate(killData);
        
        LoggerUtil.info("Custom kill registered: {}", killData.getFormattedMessage());
        return id;
    }
    
    /**
     * Removes a specific entry by ID.
     * @param id ID of the entry to remove
     * @return true if the entry existed and was removed
     */
    public boolean removeEntry(String id) {
        // Only the caller whose remove returns the entry broadcasts, so each id is announced as
        // removed at most once.
        KillFeedData entry = activeEntries.remove(id);
        if (entry != null) {
            // Send removal notification to all players
            broadcastKillFeedRemove(id, false);
            
            LoggerUtil.info("Entry removed: {}", id);
            return true;
        }
        return false;
    }
    
    /**
     * Removes all active entries.
     */
    public void removeAllEntries() {
        // Nothing is sent when the map is already empty. The clear message carries an empty id
        // with removeAll set.
        if (!activeEntries.isEmpty()) {
            activeEntries.clear();
            
            // Send removal of all entries to all players
            broadcastKillFeedRemove("", true);
            
            LoggerUtil.info("All entries cleared");
        }
    }
    
    /**
     * Gets an entry by ID.
     * @param id Entry ID
     * @return KillFeedData or null if doesn't exist
     */
    public KillFeedData getEntry(String id) {
        return activeEntries.get(id);
    }
    
    /**
     * Gets all active entries.
     * @return List of active entries
     */
    public List<KillFeedData> getActiveEntries() {
        // Returns a snapshot copy. Its order follows the map, not registration time.
        return new ArrayList<>(activeEntries.values());
    }
    
    /**
     * Synchronizes the killfeed with a specific player.
     * @param player Player to synchronize with
     */
    public void syncPlayer(Player player) {
        if (!activeEntries.isEmpty()) {
            // Use the packet system to send sync
            plugin.getPacketManager().sendKillFeedSync(player, getActiveEntries());
            LoggerUtil.info("KillFeed synchronized with player: {}", player.getName());
        }
    }
    
    /**
     * Synchronizes the killfeed with all players.
     */
    public void syncAllPlayers() {
        if (!activeEntries.isEmpty()) {
            // One snapshot is sent to every player, so all of them receive the same list.
            List<KillFeedData> entries = getActiveEntries();
            
            // Use the packet system to send sync to all players
            for (Player player : Bukkit.getOnlinePlayers()) {
                plugin.getPacketManager().sendKillFeedSync(player, entries);
            }
            
            LoggerUtil.info("KillFeed synchronized with all players");
        }
    }
    
    /**
     * Enables or disables the KillFeed system.
     * @param enabled true to enable, false to disable
     */
    public void setEnabled(boolean enabled) {
        // Only a real change is written and saved to the config file. Disabling clears entries and
        // notifies clients. Enabling resends nothing.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            plugin.getConfig().set("killfeed.enabled", enabled);
            plugin.saveConfig();
            
            if (enabled) {
                LoggerUtil.info("KillFeed ENABLED");
            } else {
                // If disabling, clear all entries
                removeAllEntries();
                LoggerUtil.info("KillFeed DISABLED - All entries cleared");
            }
        }
    }
    
    /**
     * Checks if the KillFeed system is enabled.
     * @return true if enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Toggles the KillFeed system on/off.
     */
    public void toggle() {
        setEnabled(!enabled);
    }
    
    /**
     * Sets the maximum number of entries to display.
     * @param maxEntries Maximum number of entries
     */
    public void setMaxEntries(int maxEntries) {
        // Lowering the limit evicts nothing now. Each later registration removes only one oldest
        // entry, so a surplus shrinks mainly through expiry.
        this.maxEntries = Math.max(1, maxEntries);
        plugin.getConfig().set("killfeed.max-entries", this.maxEntries);
        plugin.saveConfig();
        
        LoggerUtil.info("Maximum entries set to: {}", this.maxEntries);
    }
    
    /**
     * Reloads the configuration.
     */
    public void reloadConfiguration() {
        // Rereads the file from disk, replacing any unsaved config values. A reload that turns the
        // feed off does not clear active entries, unlike setEnabled(false).
        plugin.reloadConfig();
        loadConfiguration();
        
        LoggerUtil.info("Configuration reloaded - Status: {}", enabled ? "ENABLED" : "DISABLED");
    }
    
    /**
     * Removes the oldest entry when limit is exceeded.
     */
    private void removeOldestEntry() {
        // Oldest means the earliest creation timestamp, and equal timestamps are broken
        // arbitrarily. An empty map yields null, and nothing is removed.
        KillFeedData oldest = activeEntries.values().stream()
            .min(Comparator.comparing(KillFeedData::getTimestamp))
            .orElse(null);
        
        if (oldest != null) {
            // Going through removeEntry sends the eviction to clients.
            removeEntry(oldest.getId());
        }
    }
    
    /**
     * Generates a unique ID for kill entries.
     * @return Unique ID
     */
    private String generateKillId() {
        // Format is the prefix, the creation millisecond and a running number, as in
        // kill_<millis>_<n>.
        return "kill_" + System.currentTimeMillis() + "_" + idSequence.incrementAndGet();
    }
    
    /**
     * Generates a unique ID for death entries.
     * @return Unique ID
     */
    private String generateDeathId() {
        return "death_" + System.currentTimeMillis() + "_" + idSequence.incrementAndGet();
    }
    
    /**
     * Generates a unique ID for custom entries.
     * @return Unique ID
     */
    private String generateCustomId() {
        return "custom_" + System.currentTimeMillis() + "_" + idSequence.incrementAndGet();
    }
    
    /**
     * Starts the cleanup task for expired entries.
     */
    private void startCleanupTask() {
        // The loop reschedules itself: each pass runs on the scheduler, then queues the next pass
        // one second later. Passes are therefore about a second apart plus run time. Expired
        // entries are dropped only here, and no removal packet is sent for them.
        executeAsyncSafely(() -> {
            try {
                List<String> expiredIds = activeEntries.entrySet().stream()
                    .filter(entry -> entry.getValue().shouldBeRemoved())
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
                
                for (String id : expiredIds) {
                    // The remove result is checked because another thread may have removed the
                    // entry after the ids were collected.
                    KillFeedData entry = activeEntries.remove(id);
                    if (entry != null) {
                        LoggerUtil.info("Expired entry removed: {}", id);
                    }
                }
            } catch (Exception e) {
                // Caught here so the reschedule below still runs and the loop survives a failed
                // pass.
                LoggerUtil.warning("Error in cleanup task: {}", e.getMessage());
            }
            
            // Schedule next cleanup
            scheduleSafely(this::startCleanupTask, 1, TimeUnit.SECONDS, "periodic cleanup task");
        }, "initial cleanup task");
    }
    
    /**
     * Sends KillFeed create to all players using the packet system.
     * @param data KillFeed data
     */
    private void broadcastKillFeedCreate(KillFeedData data) {
        // Sends one create packet per currently online player. Players who join later do not get
        // this packet and need a sync.
        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.getPacketManager().sendKillFeedCreate(player, data);
        }
    }
    
    /**
     * Sends KillFeed removal to all players using the packet system.
     * @param id Entry ID to remove
     * @param removeAll true to remove all entries
     */
    private void broadcastKillFeedRemove(String id, boolean removeAll) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.getPacketManager().sendKillFeedRemove(player, id, removeAll);
        }
    }
    
    /**
     * Gets current statistics of the KillFeed system.
     * @return String with statistics
     */
    public String getStats() {
        return String.format("Estado: %s, entradas activas: %d, máximo: %d", 
            enabled ? "ACTIVADO" : "DESACTIVADO", activeEntries.size(), maxEntries);
    }
}
