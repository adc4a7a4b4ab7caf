// Stand-in for the Bukkit API of a Minecraft server (not served to these machines): only what LinkingMC calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
