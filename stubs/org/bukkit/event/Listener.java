// Stand-in for the Bukkit API: only what LinkingMC calls.
package org.bukkit.event;

public interface Listener {
}
