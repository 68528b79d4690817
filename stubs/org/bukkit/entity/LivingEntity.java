// Stand-in for the server API (Bukkit/Spigot), which no reachable registry serves: only what the plug-in calls.
package org.bukkit.entity;

public class LivingEntity {
    private final EntityType type;
    private Player killer;

    public LivingEntity(EntityType type) {
        this.type = type;
    }

    public EntityType getType() {
        return type;
    }

    /**
     * The player credited with this entity's death, or null. Typed as an entity here and as a
     * Player by Player itself, so that "getKiller() instanceof Player" compiles on Java 17.
     */
    public LivingEntity getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }
}
