/*
 * Maps rank names, lower-cased, to the item material used as that rank's icon, read by load from
 * the rank-icons section of config.yml. getIcon gives paper for any rank without a valid entry.
 * Both methods synchronize on the store, so a reload and a lookup never interleave.
 */
package com.alvanor.linkingmc;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;

public final class GuiRankStore {
    private static final Material FALLBACK_ICON = Material.PAPER;

    private final LinkingMcPlugin plugin;
    private final Map<String, Material> icons = new HashMap<>();

    public GuiRankStore(LinkingMcPlugin plugin) {
        this.plugin = plugin;
    }

    public synchronized void load() {
        icons.clear();
        if (!plugin.getConfig().isConfigurationSection("rank-icons")) {
            return;
        }

        for (String rank : plugin.getConfig().getConfigurationSection("rank-icons").getKeys(false)) {
            String materialName = plugin.getConfig().getString("rank-icons." + rank, "");
            Material material = Material.matchMaterial(materialName);
            // A name matching no material is logged and skipped, so that rank falls back to paper.
            if (material == null) {
                plugin.getLogger().warning("Unknown icon " + materialName + " for rank " + rank + " in config.yml.");
                continue;
            }
            icons.put(rank.toLowerCase(Locale.ROOT), material);
        }
    }

    public synchronized Material getIcon(String rank) {
        return icons.getOrDefault(rank.toLowerCase(Locale.ROOT), FALLBACK_ICON);
    }
}
