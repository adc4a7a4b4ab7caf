// Stand-in for the Bukkit API: only what LinkingMC calls.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public final class Player extends CommandSender implements OfflinePlayer {
    private final String name;
    private final UUID uniqueId;
    private boolean op;
    private InventoryView openView;

    public Player(String name) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    /**
     * The permission name is ignored and only op status counts. Bukkit checks permission
     * attachments and each permission's default.
     */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    public InventoryView openInventory(Inventory inventory) {
        openView = new InventoryView(this, inventory);
        Bukkit.getServer().log("[" + name + "] opened chest \"" + inventory.getTitle() + "\"");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                Bukkit.getServer().log("  " + slot + ": [" + inventory.getItem(slot).getType() + "] " + inventory.getItem(slot).getItemMeta());
            }
        }
        return openView;
    }

    public void closeInventory() {
        if (openView != null) {
            Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(openView));
            openView = null;
            Bukkit.getServer().log("[" + name + "] closed the chest");
        }
    }
}
