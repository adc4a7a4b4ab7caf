// Stand-in for the Bukkit API: only what LinkingMC calls.
package org.bukkit.command;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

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
