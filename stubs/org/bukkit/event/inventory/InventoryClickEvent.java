// Stand-in for the Bukkit API: only what LinkingMC calls.
package org.bukkit.event.inventory;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class InventoryClickEvent {
    private final InventoryView view;
    private final int slot;

    public InventoryClickEvent(InventoryView view, int slot) {
        this.view = view;
        this.slot = slot;
    }

    public CommandSender getWhoClicked() {
        return view.getPlayer();
    }

    public InventoryView getView() {
        return view;
    }

    public Inventory getClickedInventory() {
        return slot >= 0 && slot < view.getTopInventory().getSize() ? view.getTopInventory() : null;
    }

    public ItemStack getCurrentItem() {
        return getClickedInventory() == null ? null : view.getTopInventory().getItem(slot);
    }

    public int getSlot() {
        return slot;
    }

    /**
     * Does nothing here. In Bukkit, a cancelled click leaves the item where it was.
     */
    public void setCancelled(boolean cancelled) {
    }
}
