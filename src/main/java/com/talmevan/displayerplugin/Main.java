package com.talmevan.displayerplugin;

import com.talmevan.displayerplugin.commands.DisplayerPluginCommand;
import com.talmevan.displayerplugin.listeners.PlayerDeathListener;
import com.talmevan.displayerplugin.listeners.PlayerJoinListener;
import com.talmevan.displayerplugin.listeners.PlayerQuitListener;
import com.talmevan.displayerplugin.listeners.VariableUpdateListener;
import com.talmevan.displayerplugin.managers.KillFeedManager;
import com.talmevan.displayerplugin.managers.MissionManager;
import com.talmevan.displayerplugin.managers.PacketManager;
import com.talmevan.displayerplugin.managers.TimerManager;
import com.talmevan.displayerplugin.managers.VariableManager;
import com.talmevan.displayerplugin.managers.WelcomeManager;
import com.talmevan.displayerplugin.utils.CacheUtil;
import com.talmevan.displayerplugin.utils.LoggerUtil;
import com.talmevan.displayerplugin.utils.VariableResolver;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * DisplayerPlugin
 * 
 * A Spigot plugin that communicates with Displayer mod clients
 * to display custom HUD text elements.
 */
public final class Main extends JavaPlugin {

    /**
     * Set at the start of onEnable and never cleared here, so it stays null until the plugin has
     * been enabled.
     */
    private static Main instance;
    
    private PacketManager packetManager;
    private TimerManager timerManager;
    private MissionManager missionManager;
    private KillFeedManager killFeedManager;
    private VariableManager variableManager;
    private VariableResolver variableResolver;
    private WelcomeManager welcomeManager;

    @Override
    public void onEnable() {
        // Set instance
        instance = this;
        
        // Initialize logger
        LoggerUtil.initialize(this);
        // LoggerUtil.initialize runs just above; every log call, here and in the managers, has to
        // come after it.
        LoggerUtil.info("DisplayerPlugin starting...");
        
        // Save default config
        saveDefaultConfig();
        
        // Initialize managers
        LoggerUtil.info("Initializing core managers...");
        // saveDefaultConfig runs first so the config file is on disk before any manager is built.
        // All managers are built before commands and listeners are registered, because those
        // receive the plugin and reach the managers through its getters.
        packetManager = new PacketManager(this);
        timerManager = new TimerManager(this);
        missionManager = new MissionManager(this);
        killFeedManager = new KillFeedManager(this);
        variableManager = new VariableManager(this);
        variableResolver = new VariableResolver(this);
        // Has to stay after the VariableResolver line: the resolver is passed in directly, so
        // building this earlier would hand it null.
        welcomeManager = new WelcomeManager(this, variableResolver);
        
        // Register commands and listeners
        LoggerUtil.info("Registering commands and listeners...");
        
        // Register main command
        getCommand("displayerplugin").setExecutor(new DisplayerPluginCommand(this));
        
        // Register event listeners
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerDeathListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerQuitListener(this), this);
        getServer().getPluginManager().registerEvents(new VariableUpdateListener(this), this);
        getServer().getPluginManager().registerEvents(welcomeManager, this);
        
        LoggerUtil.info("DisplayerPlugin enabled successfully");
        LoggerUtil.info("Ready to communicate with Displayer mod clients");
    }

    /**
     * Each field is null-checked because onDisable can still run after an onEnable that failed
     * before assigning it. The timer, kill-feed and packet managers get a shutdown call here, and
     * the variable storage writes its pending changes. The shared cache is cleared after them.
     */
    @Override
    public void onDisable() {
        // Shutdown managers cleanly
        if (timerManager != null) {
            timerManager.shutdown();
        }
        
        if (killFeedManager != null) {
            killFeedManager.shutdown();
        }
        
        if (packetManager != null) {
            packetManager.onDisable();
        }
        
        if (variableManager != null) {
            variableManager.getStorage().shutdown();
        }
        
        // Clear any remaining caches
        CacheUtil.shutdown();
        
        LoggerUtil.info("DisplayerPlugin has been disabled!");
    }
    
    /**
     * Gets the plugin instance
     * @return Plugin instance
     */
    public static Main getInstance() {
        // Null when called before onEnable has run.
        return instance;
    }
    
    /**
     * Gets the packet manager
     * @return PacketManager instance
     */
    public PacketManager getPacketManager() {
        return packetManager;
    }
    
    /**
     * Gets the timer manager
     * @return TimerManager instance
     */
    public TimerManager getTimerManager() {
        return timerManager;
    }
    
    /**
     * Gets the mission manager
     * @return MissionManager instance
     */
    public MissionManager getMissionManager() {
        return missionManager;
    }
    
    /**
     * Gets the kill feed manager
     * @return KillFeedManager instance
     */
    public KillFeedManager getKillFeedManager() {
        return killFeedManager;
    }
    
    /**
     * Gets the variable manager
     * @return VariableManager instance
     */
    public VariableManager getVariableManager() {
        return variableManager;
    }
    
    /**
     * Gets the variable resolver
     * @return VariableResolver instance
     */
    public VariableResolver getVariableResolver() {
        return variableResolver;
    }
    
    /**
     * Gets the welcome manager
     * @return WelcomeManager instance
     */
    public WelcomeManager getWelcomeManager() {
        return welcomeManager;
    }
}
