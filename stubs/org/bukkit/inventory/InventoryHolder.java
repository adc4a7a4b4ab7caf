// Stand-in for the Bukkit API: only what LinkingMC calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
