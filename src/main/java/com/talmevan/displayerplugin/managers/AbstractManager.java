package com.talmevan.displayerplugin.managers;

import com.talmevan.displayerplugin.Main;
import com.talmevan.displayerplugin.utils.LoggerUtil;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Abstract base class for all managers providing common functionality.
 * Provides standardized lifecycle management.
 */
public abstract class AbstractManager {
    
    protected final Main plugin;
    protected final ScheduledExecutorService scheduler;
    
    /**
     * Constructor for managers that don't need shared scheduler
     * @param plugin Main plugin instance
     */
    protected AbstractManager(Main plugin) {
        this.plugin = plugin;
        // Each manager built this way owns a private two-thread scheduler, and shutdown() stops
        // it.
        this.scheduler = createScheduler();
    }
    
    /**
     * Constructor for managers that use shared scheduler
     * @param plugin Main plugin instance
     * @param sharedScheduler Shared scheduler service
     */
    protected AbstractManager(Main plugin, ScheduledExecutorService sharedScheduler) {
        this.plugin = plugin;
        // The given scheduler is held as is. shutdown() stops whatever scheduler is held, so
        // calling it here also stops the shared one for every other user.
        this.scheduler = sharedScheduler;
    }
    
    /**
     * Creates a configured scheduler for the manager
     * @return ScheduledExecutorService configured for this manager
     */
    private ScheduledExecutorService createScheduler() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);
        // getManagerName() runs only when a thread is first created, not during construction, so
        // any subclass fields it reads are set by then. All threads get the same name.
        executor.setThreadFactory(r -> {
            Thread t = new Thread(r, getManagerName() + "-thread");
            // Daemon threads do not keep the JVM running if shutdown() is never called.
            t.setDaemon(true);
            return t;
        });
        // Cancelled delayed tasks leave the queue at once instead of waiting out their delay.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }
    
    /**
     * Initialize the manager.
     * Provides consistent initialization pattern across all managers.
     */
    public abstract void initialize();
    
    /**
     * Shutdown the manager and cleanup resources.
     * Default implementation shuts down the scheduler if it is still running.
     */
    public void shutdown() {
        LoggerUtil.info("Shutting down {} manager...", getManagerName());
        
        // The isShutdown check makes repeated calls harmless.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
            try {
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    LoggerUtil.warning("{} scheduler didn't terminate gracefully, forcing shutdown", getManagerName());
                    scheduler.shutdownNow();
                } else {
                    LoggerUtil.info("{} manager shut down successfully", getManagerName());
                }
            } catch (InterruptedException e) {
                LoggerUtil.error("Interrupted while waiting for {} manager shutdown", getManagerName());
                scheduler.shutdownNow();
                // Restores the interrupt flag cleared by awaitTermination so callers can still see
                // it.
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Validates manager initialization and throws appropriate exceptions.
     * Should be called at the beginning of initialize().
     */
    protected void validateInitialization() {
        if (plugin == null) {
            throw new IllegalStateException("Plugin cannot be null for " + getManagerName());
        }
        LoggerUtil.debug("{} manager initialized successfully", getManagerName());
    }
    
    /**
     * Returns the manager name for logging and identification
     * @return Manager name
     */
    protected abstract String getManagerName();
    
    /**
     * Safely executes a task with error handling and logging
     * @param task Runnable task to execute
     * @param operationName Name of the operation for error reporting
     */
    protected void executeSafely(Runnable task, String operationName) {
        try {
            task.run();
        } catch (Exception e) {
            // Only Exception is caught, so Errors still propagate. A failure is logged and the
            // caller carries on.
            LoggerUtil.error("Error during {} in {}: {}", operationName, getManagerName(), e.getMessage(), e);
        }
    }
    
    /**
     * Safely executes an async task with error handling
     * @param task Runnable task to execute asynchronously
     * @param operationName Name of the operation for error reporting
     */
    protected void executeAsyncSafely(Runnable task, String operationName) {
        // After the scheduler is shut down, submission itself throws RejectedExecutionException.
        // The wrapper guards only the task body.
        scheduler.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                LoggerUtil.error("Async error during {} in {}: {}", operationName, getManagerName(), e.getMessage(), e);
            }
        });
    }
    
    /**
     * Safely schedules a task with error handling
     * @param task Runnable task to schedule
     * @param delay Delay time
     * @param unit Time unit
     * @param operationName Name of the operation for error reporting
     */
    protected void scheduleSafely(Runnable task, long delay, TimeUnit unit, String operationName) {
        // Catching inside the task puts failures in the log instead of leaving them in the
        // discarded ScheduledFuture.
        scheduler.schedule(() -> {
            try {
                task.run();
            } catch (Exception e) {
                LoggerUtil.error("Scheduled task error during {} in {}: {}", operationName, getManagerName(), e.getMessage(), e);
            }
        }, delay, unit);
    }
}
