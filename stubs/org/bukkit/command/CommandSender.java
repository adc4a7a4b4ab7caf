// Stand-in for the Bukkit API of a Minecraft server (not served to these machines): only what LinkingMC calls.
package org.bukkit.command;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

/** The server console; {@link org.bukkit.entity.Player} is the other sender. */
public class CommandSender {
    public String getName() {
        return "CONSOLE";
    }

    public boolean hasPermission(String permission) {
        return true;
    }

    public void sendMessage(String message) {
        Bukkit.getServer().log("[" + getName() + "] " + ChatColor.stripColor(message));
    }
}
