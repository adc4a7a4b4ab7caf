// Stand-in for the Bukkit API: only what LinkingMC calls.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, ARROW, BARRIER, DIAMOND, EMERALD_BLOCK, GOLD_INGOT, OAK_SIGN, PAPER, PLAYER_HEAD;

    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
