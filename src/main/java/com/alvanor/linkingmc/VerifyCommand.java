/*
 * Handles the in-game verify command, where a player either checks their stored Discord link with
 * "status" or gets a code from LinkCodeService to enter in Discord. Non-players are refused, and
 * no code is issued while the bot has no connection. Every path returns true, so Bukkit never
 * shows the command's usage text.
 */
package com.alvanor.linkingmc;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class VerifyCommand implements CommandExecutor {
    private final LinkingMcPlugin plugin;
    private final LinkRepository linkRepository;
    private final LinkCodeService codeService;
    private final DiscordBotService discordBotService;

    public VerifyCommand(
        LinkingMcPlugin plugin,
        LinkRepository linkRepository,
        LinkCodeService codeService,
        DiscordBotService discordBotService
    ) {
        this.plugin = plugin;
        this.linkRepository = linkRepository;
        this.codeService = codeService;
        this.discordBotService = discordBotService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can run this command.");
            return true;
        }

        // "status" is matched case-insensitively and later arguments are ignored; any other first
        // argument, or none, falls through to code creation.
        if (args.length > 0 && args[0].equalsIgnoreCase("status")) {
            linkRepository.getDiscordId(player.getUniqueId()).ifPresentOrElse(
                id -> player.sendMessage(ChatColor.GREEN + "Linked Discord ID: " + id),
                () -> player.sendMessage(ChatColor.YELLOW + "Your Minecraft account is not linked.")
            );
            return true;
        }

        // Checked before createCode, so no code is made while players cannot reach the Discord
        // command.
        if (discordBotService.getJda() == null) {
            player.sendMessage(ChatColor.RED + "Discord bot is not connected. Contact an admin.");
            return true;
        }

        // The code is tied to the player's UUID rather than their name.
        String code = codeService.createCode(player.getUniqueId());
        player.sendMessage(ChatColor.AQUA + "Verification code: " + ChatColor.WHITE + code);
        player.sendMessage(ChatColor.AQUA + "In Discord, run: " + ChatColor.WHITE + "/verify" + ChatColor.AQUA + " and enter code: " + ChatColor.WHITE + code);
        return true;
    }
}
