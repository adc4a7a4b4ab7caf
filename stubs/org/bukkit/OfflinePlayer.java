// Stand-in for the Bukkit API: only what LinkingMC calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();
}
