/*
 * Holds one on-screen countdown: its message, its start and end times on the
 * System.currentTimeMillis clock, and its position, scale, style, color and visibility. Remaining
 * time, elapsed time and progress are computed from the clock on each call. Pausing freezes them
 * by recording the pause moment, and resume turns that moment into a later end time.
 */
package com.talmevan.displayerplugin.managers;

/**
 * Clase que representa los datos de un timer
 */
public class TimerData {
    private final String id;
    private String message;
    private final long startTime;
    private long endTime;
    /**
     * 0 means running. A positive value is the System.currentTimeMillis() reading taken by the
     * first pause call.
     */
    private long pausedAt;
    private final double x;
    private final double y;
    private final double scale;
    private final String style;
    private final String color;
    private boolean visible;
    /**
     * Set by TimerManager when it handles the expiration; isExpired reports this flag alone.
     */
    private boolean expired;
    
    public TimerData(String id, String message, long startTime, long endTime,
                     double x, double y, double scale, String style, String color, boolean visible) {
        this.id = id;
        this.message = message;
        this.startTime = startTime;
        this.endTime = endTime;
        this.pausedAt = 0;
        this.expired = false;
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.style = style;
        this.color = color;
        this.visible = visible;
    }
    
    // Getters
    public String getId() { return id; }
    public String getMessage() { return message; }
    public long getStartTime() { return startTime; }
    public long getEndTime() { return endTime; }
    public long getPausedAt() { return pausedAt; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getScale() { return scale; }
    public String getStyle() { return style; }
    public String getColor() { return color; }
    public boolean isVisible() { return visible; }
    
    // Setters
    public void setMessage(String message) { this.message = message; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setExpired(boolean expired) { this.expired = expired; }
    
    // Métodos calculados
    public long getTotalDuration() {
        return endTime - startTime;
    }
    
    /**
     * While paused, remaining time is measured from the pause moment instead of now and is not
     * clamped at zero. For example, end 10,000 and paused at 7,000 gives 3,000 until resume.
     */
    public long getRemainingMillis() {
        if (pausedAt > 0) {
            return endTime - pausedAt;
        }
        return Math.max(0, endTime - System.currentTimeMillis());
    }
    
    public long getElapsedMillis() {
        if (pausedAt > 0) {
            return pausedAt - startTime;
        }
        return System.currentTimeMillis() - startTime;
    }
    
    /**
     * Not clamped, so past the end the ratio exceeds 1.0. A zero or negative duration returns 1.0
     * to avoid dividing by zero.
     */
    public double getProgress() {
        long total = getTotalDuration();
        if (total <= 0) return 1.0;
        return (double) getElapsedMillis() / total;
    }
    
    public boolean isPaused() {
        return pausedAt > 0;
    }
    
    public boolean isExpired() {
        return expired;
    }
    
    // Métodos de control
    public void pause() {
        // Repeated calls keep the first pause moment.
        if (pausedAt == 0) {
            this.pausedAt = System.currentTimeMillis();
        }
    }
    
    /**
     * Example: paused at 5,000 and resumed at 8,000 adds 3,000 to endTime, so remaining time
     * matches the moment of the pause. startTime is final, so after resume the total duration and
     * the elapsed time both include the paused span.
     */
    public void resume() {
        if (pausedAt > 0) {
            long pauseDuration = System.currentTimeMillis() - pausedAt;
            this.endTime += pauseDuration; // Extender el tiempo final por la duración pausada
            this.pausedAt = 0;
        }
    }
    
    public void extend(long additionalMillis) {
        this.endTime += additionalMillis;
    }
    
    public void shorten(long reduceMillis) {
        // The end is never set before the current time, so a cut larger than the time left makes
        // the timer end now, not in the past.
        this.endTime = Math.max(System.currentTimeMillis(), this.endTime - reduceMillis);
    }
    
    @Override
    public String toString() {
        return String.format("TimerData{id='%s', message='%s', remaining=%dms, paused=%b, visible=%b}", 
                           id, message, getRemainingMillis(), isPaused(), visible);
    }
}
