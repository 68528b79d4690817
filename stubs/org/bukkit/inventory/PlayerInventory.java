// Stand-in for the server API (Bukkit/Spigot), which no reachable registry serves: only what the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {
    private ItemStack itemInMainHand = new ItemStack(Material.AIR);

    public ItemStack getItemInMainHand() {
        return itemInMainHand;
    }

    public void setItemInMainHand(ItemStack item) {
        this.itemInMainHand = item;
    }
}
