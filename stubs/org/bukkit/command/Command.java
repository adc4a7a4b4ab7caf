// Stand-in for the Bukkit API of a Minecraft server (not served to these machines): only what LinkingMC calls.
package org.bukkit.command;

public class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
