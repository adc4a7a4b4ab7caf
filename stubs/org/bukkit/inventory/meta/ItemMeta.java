// Stand-in for the Bukkit API: only what LinkingMC calls.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.ChatColor;

public class ItemMeta {
    private String displayName = "";
    private List<String> lore = List.of();

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setLore(List<String> lore) {
        this.lore = lore;
    }

    @Override
    public String toString() {
        // Unlike Bukkit's own item meta, this stub prints only the name and lore, without colors.
        return ChatColor.stripColor(displayName + (lore.isEmpty() ? "" : " | " + String.join(" | ", lore)));
    }
}
