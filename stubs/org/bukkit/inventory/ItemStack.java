// Stand-in for the server API (Bukkit/Spigot), which no reachable registry serves: only what the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.Material;

/** An item without meta: the host hands out plain items. */
public class ItemStack {
    private final Material type;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public boolean hasItemMeta() {
        return false;
    }

    public ItemMeta getItemMeta() {
        return null;
    }
}
