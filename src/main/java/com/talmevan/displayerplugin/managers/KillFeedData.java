package com.talmevan.displayerplugin.managers;

import org.bukkit.entity.Player;

/**
 * Class to represent data of a KillFeed entry.
 * Each entry represents a kill between a player and another player,
 * with a specific weapon used.
 * Also supports general death notifications without a killer.
 */
public class KillFeedData {
    
    private final String id;
    private final String killerName;
    private final String victimName;
    private final String weaponName;
    private final String weaponIcon;
    private final long timestamp;
    private final String killType;
    private final double x, y, scale;
    private final String style;
    private final String color;
    private final int durationSeconds;
    /**
     * Changed only through setExpired. shouldBeRemoved() ignores this flag and checks the clock
     * alone.
     */
    private boolean expired;
    
    public KillFeedData(String id, String killerName, String victimName, 
                       String weaponName, String weaponIcon, String killType,
                       double x, double y, double scale, String style, String color, int durationSeconds) {
        this.id = id;
        this.killerName = killerName;
        this.victimName = victimName;
        this.weaponName = weaponName;
        this.weaponIcon = weaponIcon;
        // The lifetime counts from construction, not from when a client shows the entry.
        this.timestamp = System.currentTimeMillis();
        this.killType = killType;
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.style = style;
        this.color = color;
        this.durationSeconds = durationSeconds;
        this.expired = false;
    }
    
    /**
     * Constructor for a kill between two players.
     * Uses default values for the display parameters.
     */
    public KillFeedData(String id, Player killer, Player victim, String weaponName, String weaponIcon) {
        // Both players must be non-null. Defaults are position 75, 15, scale 1.0 and a six second
        // lifetime.
        this(id, killer.getName(), victim.getName(), weaponName, weaponIcon, "normal", 75.0, 15.0, 1.0, "classic", "#FFFFFF", 6);
    }
    
    /**
     * Constructor for death notifications without a killer.
     * Uses a skull symbol (☠) instead of a weapon.
     */
    public KillFeedData(String id, Player victim, String cause) {
        // The empty killer name marks a death entry for getFormattedMessage(). The cause is stored
        // in the weapon name slot.
        this(id, "", victim.getName(), cause, "☠", "death", 75.0, 15.0, 1.0, "classic", "#FF6B6B", 6);
    }
    
    // Getters
    public String getId() { return id; }
    public String getKillerName() { return killerName; }
    public String getVictimName() { return victimName; }
    public String getWeaponName() { return weaponName; }
    public String getWeaponIcon() { return weaponIcon; }
    public long getTimestamp() { return timestamp; }
    public String getKillType() { return killType; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getScale() { return scale; }
    public String getStyle() { return style; }
    public String getColor() { return color; }
    public int getDurationSeconds() { return durationSeconds; }
    public boolean isExpired() { return expired; }
    
    public void setExpired(boolean expired) { this.expired = expired; }
    
    /**
     * Gets the timestamp when this entry should expire.
     * @return Expiration timestamp in milliseconds
     */
    public long getExpirationTime() {
        // The 1000L keeps the product in long arithmetic. With the default six seconds this gives
        // timestamp + 6000.
        return timestamp + (durationSeconds * 1000L);
    }
    
    /**
     * Gets the remaining duration in milliseconds.
     * @return Remaining duration in milliseconds, or 0 if expired
     */
    public long getRemainingMillis() {
        long expireTime = getExpirationTime();
        long currentTime = System.currentTimeMillis();
        long remaining = expireTime - currentTime;
        // Clamped so callers never see a negative value. shouldBeRemoved() is true from the
        // expiration instant on.
        return Math.max(0, remaining);
    }
    
    /**
     * Checks if the entry should be removed based on expiration time.
     * @return true if expired
     */
    public boolean shouldBeRemoved() {
        return getRemainingMillis() <= 0;
    }
    
    /**
     * Gets the formatted kill message for display.
     * @return Formatted message
     */
    public String getFormattedMessage() {
        // killerName must be non-null. Only the empty string selects the death format.
        if (killerName.isEmpty()) {
            // Death without killer
            return String.format("%s ☠", victimName);
        } else {
            // Normal kill or custom entry
            return String.format("%s %s %s", killerName, weaponIcon, victimName);
        }
    }
    
    @Override
    public String toString() {
        return String.format("KillFeedData{id='%s', killer='%s', victim='%s', weapon='%s', remaining=%dms}", 
            id, killerName, victimName, weaponName, getRemainingMillis());
    }
}
