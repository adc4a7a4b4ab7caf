// Stand-in for the Bukkit API of a Minecraft server (not served to these machines): only what LinkingMC calls.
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

    /** How the console shows the item: its name, then its lore. */
    @Override
    public String toString() {
        return ChatColor.stripColor(displayName + (lore.isEmpty() ? "" : " | " + String.join(" | ", lore)));
    }
}
