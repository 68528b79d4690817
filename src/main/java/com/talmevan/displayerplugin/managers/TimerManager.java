package com.talmevan.displayerplugin.managers;

import com.talmevan.displayerplugin.Main;
import com.talmevan.displayerplugin.utils.LoggerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Gestiona los timers del sistema
 */
public class TimerManager extends AbstractManager {
    
    /**
     * Active timers by id. Expired ones move to the second map and stay there until the cleanup
     * sweep drops them, about 30 seconds after their end time. Both maps are concurrent because
     * the update and cleanup tasks run off the main thread.
     */
    private final Map<String, TimerData> activeTimers;
    private final Map<String, TimerData> expiredTimers;
    
    public TimerManager(Main plugin) {
        super(plugin);
        this.activeTimers = new ConcurrentHashMap<>();
        this.expiredTimers = new ConcurrentHashMap<>();
        // initialize starts two loops that reschedule themselves. Each extra call starts another
        // pair.
        initialize();
    }
    
    @Override
    public void initialize() {
        validateInitialization();
        startUpdateTask();
        startCleanupTask();
        LoggerUtil.info("TimerManager initialized successfully");
    }
    
    @Override
    protected String getManagerName() {
        return "TimerManager";
    }
    
    /**
     * Crea un nuevo timer
     */
    public boolean createTimer(String id, long durationMillis, String message, 
                              double x, double y, double scale, String style, String color) {
        // Only active timers are checked, so an id still held in expiredTimers can be created
        // again. The new timer then hides the expired one in getTimer.
        if (activeTimers.containsKey(id)) {
            LoggerUtil.warning("Timer with ID '{}' already exists", id);
            return false;
        }
        
        // Zero and negative durations are rejected, so every timer ends after it starts.
        if (durationMillis <= 0) {
            LoggerUtil.warning("Invalid duration: {}ms", durationMillis);
            return false;
        }
        
        // The end time is fixed here. For example, a timer created at 1,000,000 with 5,000 ms ends
        // at 1,005,000.
        long currentTime = System.currentTimeMillis();
        TimerData timer = new TimerData(id, message, currentTime, currentTime + durationMillis, 
                                       x, y, scale, style, color, true);
        
        // The timer is stored before the broadcast and the scheduled expiration, so the expiration
        // callback can always find it.
        activeTimers.put(id, timer);
        broadcastTimerCreate(timer);
        
        // Programar expiración
        scheduleSafely(() -> handleTimerExpiration(id), durationMillis, TimeUnit.MILLISECONDS, "timer expiration for " + id);
        
        LoggerUtil.info("Timer created: {} ({}ms)", id, durationMillis);
        return true;
    }
    
    /**
     * Elimina un timer
     */
    public boolean removeTimer(String id) {
        TimerData timer = activeTimers.remove(id);
        if (timer != null) {
            // handleTimerExpiration moves expired timers out of this map. This check only skips
            // the remove packet for a timer already flagged expired.
            if (!timer.isExpired()) {
                broadcastTimerRemove(id, false);
            }
            LoggerUtil.info("Timer removed: {}", id);
            return true;
        }
        
        // También verificar en timers expirados
        timer = expiredTimers.remove(id);
        if (timer != null) {
            LoggerUtil.info("Expired timer removed: {}", id);
            return true;
        }
        
        return false;
    }
    
    /**
     * Elimina todos los timers
     */
    public void removeAllTimers() {
        // Nothing is broadcast when both maps are already empty. An empty id with all=true tells
        // clients to drop every timer.
        if (!activeTimers.isEmpty() || !expiredTimers.isEmpty()) {
            activeTimers.clear();
            expiredTimers.clear();
            // The maps are cleared before the packet goes out, so a sync that runs right after it
            // sends nothing stale.
            broadcastTimerRemove("", true);
            LoggerUtil.info("All timers cleared");
        }
    }
    
    /**
     * Pausa un timer
     */
    public boolean pauseTimer(String id) {
        TimerData timer = activeTimers.get(id);
        // Returns false for an unknown id, an expired timer (it lives in the other map) or one
        // already paused. The expiration scheduled in createTimer finds time left and does nothing;
        // resumeTimer schedules the one for the new end.
        if (timer != null && !timer.isPaused()) {
            timer.pause();
            broadcastTimerUpdate(timer);
            LoggerUtil.info("Timer paused: {}", id);
            return true;
        }
        return false;
    }
    
    /**
     * Reanuda un timer
     */
    public boolean resumeTimer(String id) {
        TimerData timer = activeTimers.get(id);
        if (timer != null && timer.isPaused()) {
            timer.resume();
            broadcastTimerUpdate(timer);
            scheduleSafely(() -> handleTimerExpiration(id), timer.getRemainingMillis(), TimeUnit.MILLISECONDS, "timer expiration for " + id);
            LoggerUtil.info("Timer resumed: {}", id);
            return true;
        }
        return false;
    }
    
    /**
     * Obtiene un timer
     */
    public TimerData getTimer(String id) {
        // The active map is read first, so an active timer wins over an expired one with the same
        // id.
        TimerData timer = activeTimers.get(id);
        if (timer == null) {
            timer = expiredTimers.get(id);
        }
        return timer;
    }
    
    /**
     * Obtiene todos los timers activos
     */
    public List<TimerData> getActiveTimers() {
        // Returns a copy, so callers can iterate it while the async tasks change the map.
        return new ArrayList<>(activeTimers.values());
    }
    
    /**
     * Obtiene todos los timers (activos y expirados)
     */
    public List<TimerData> getAllTimers() {
        List<TimerData> allTimers = new ArrayList<>();
        allTimers.addAll(activeTimers.values());
        allTimers.addAll(expiredTimers.values());
        return allTimers;
    }
    
    /**
     * Sincroniza timers con un jugador
     */
    public void syncPlayer(Player player) {
        // No sync packet is sent when there are no active timers.
        if (!activeTimers.isEmpty()) {
            plugin.getPacketManager().sendTimerSync(player, getActiveTimers(), System.currentTimeMillis());
            LoggerUtil.info("Timers synchronized with player: {}", player.getName());
        }
    }
    
    /**
     * Sincroniza timers con todos los jugadores
     */
    public void syncAllPlayers() {
        if (!activeTimers.isEmpty()) {
            List<TimerData> timers = getActiveTimers();
            // One server time is shared by every packet, so all players get the same reference
            // point.
            long serverTime = System.currentTimeMillis();
            for (Player player : Bukkit.getOnlinePlayers()) {
                plugin.getPacketManager().sendTimerSync(player, timers, serverTime);
            }
            LoggerUtil.info("Timers synchronized with all players");
        }
    }
    
    /**
     * Maneja la expiración de un timer
     */
    private void handleTimerExpiration(String id) {
        // Both the scheduled callback and the cleanup sweep call this. The expired check makes a
        // later call for the same id do nothing, and a timer with time left (paused, resumed after
        // a pause, or created again under the same id) is left for the expiration scheduled at its
        // own end.
        TimerData timer = activeTimers.get(id);
        if (timer != null && !timer.isExpired() && timer.getRemainingMillis() <= 0) {
            timer.setExpired(true);
            broadcastTimerExpired(timer);
            
            // Mover a timers expirados
            expiredTimers.put(id, timer);
            activeTimers.remove(id);
            
            LoggerUtil.info("Timer expired: {}", id);
        }
    }
    
    /**
     * Inicia la tarea de actualización
     */
    private void startUpdateTask() {
        // Each run schedules the next one when it finishes, so runs are about a second apart and
        // never overlap. Exceptions are caught so the loop keeps rescheduling.
        executeAsyncSafely(() -> {
            try {
                if (!activeTimers.isEmpty()) {
                    broadcastTimerUpdates();
                }
            } catch (Exception e) {
                LoggerUtil.error("Error in update task: {}", e.getMessage());
            }
            // Reprogramar la tarea
            scheduleSafely(this::startUpdateTask, 1, TimeUnit.SECONDS, "periodic update task");
        }, "initial update task");
    }
    
    /**
     * Inicia la tarea de limpieza
     */
    private void startCleanupTask() {
        executeAsyncSafely(() -> {
            try {
                // Expired timers are kept for 30 seconds past their end time. One that ended at
                // 100,000 is dropped by the first sweep after 130,000.
                long cutoffTime = System.currentTimeMillis() - (30 * 1000); // 30 seconds
                
                // Limpiar timers expirados más antiguos
                List<String> oldExpiredIds = expiredTimers.entrySet().stream()
                    .filter(entry -> {
                        TimerData timer = entry.getValue();
                        return timer.getEndTime() < cutoffTime;
                    })
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
                    
                // Ids are collected first and removed afterwards, so the map is not changed while
                // it is being streamed.
                for (String id : oldExpiredIds) {
                    expiredTimers.remove(id);
                    LoggerUtil.info("Expired timer cleaned up: {}", id);
                }
                
                // Verificar timers activos que deberían haber expirado
                List<String> missedExpiredIds = activeTimers.entrySet().stream()
                    .filter(entry -> {
                        TimerData timer = entry.getValue();
                        // This is a backstop for an expiration callback that never ran. Such a
                        // timer can expire up to one sweep interval (30 s) late.
                        return timer.getRemainingMillis() <= 0 && !timer.isExpired();
                    })
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
                    
                for (String id : missedExpiredIds) {
                    LoggerUtil.warning("Processing missed expiration: {}", id);
                    handleTimerExpiration(id);
                }
            } catch (Exception e) {
                LoggerUtil.warning("Error in cleanup task: {}", e.getMessage());
            }
            // Reprogramar la tarea
            scheduleSafely(this::startCleanupTask, 30, TimeUnit.SECONDS, "periodic cleanup task");
        }, "initial cleanup task");
    }
    
    /**
     * Broadcast timer create packet
     */
    private void broadcastTimerCreate(TimerData timer) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.getPacketManager().sendTimerCreate(player, timer);
        }
    }
    
    /**
     * Broadcast timer update packet
     */
    private void broadcastTimerUpdate(TimerData timer) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The absolute end time is sent, not the remaining time, so clients work out the
            // countdown themselves.
            plugin.getPacketManager().sendTimerUpdate(player, timer.getId(), timer.getEndTime(), timer.isPaused());
        }
    }
    
    /**
     * Broadcast updates de todos los timers visibles
     */
    private void broadcastTimerUpdates() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            for (TimerData timer : activeTimers.values()) {
                // Only visible timers get periodic updates. Create, pause and resume packets are
                // sent whether the timer is visible or not.
                if (timer.isVisible()) {
                    plugin.getPacketManager().sendTimerUpdate(player, timer.getId(), timer.getEndTime(), timer.isPaused());
                }
            }
        }
    }
    
    /**
     * Broadcast timer remove packet
     */
    private void broadcastTimerRemove(String id, boolean all) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.getPacketManager().sendTimerRemove(player, id, all);
        }
    }
    
    /**
     * Broadcast timer expired packet
     */
    private void broadcastTimerExpired(TimerData timer) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The current server time goes with the expiry, so clients can relate it to their own
            // clock.
            plugin.getPacketManager().sendTimerExpired(player, timer.getId(), 
                timer.getMessage(), System.currentTimeMillis());
        }
    }
    
    /**
     * Obtiene estadísticas
     */
    public String getStats() {
        return String.format("Temporizadores activos: %d, expirados: %d", 
            activeTimers.size(), expiredTimers.size());
    }
}
