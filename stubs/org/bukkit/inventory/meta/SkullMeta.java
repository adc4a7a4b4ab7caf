// Stand-in for the Bukkit API: only what LinkingMC calls.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public final class SkullMeta extends ItemMeta {
    private OfflinePlayer owningPlayer;

    public boolean setOwningPlayer(OfflinePlayer owningPlayer) {
        this.owningPlayer = owningPlayer;
        return true;
    }

    @Override
    public String toString() {
        return super.toString() + " | head of " + owningPlayer.getName();
    }
}
