// Stand-in for the Bukkit API: only what LinkingMC calls.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public final class InventoryView {
    private final Player player;
    private final Inventory topInventory;

    public InventoryView(Player player, Inventory topInventory) {
        this.player = player;
        this.topInventory = topInventory;
    }

    public Player getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return topInventory;
    }
}
