/*
 * Handles the admin `/link` command and its tab completion, both gated on the `linkingmc.admin`
 * permission. The first argument picks a subcommand. `reload` calls back into the plugin. `roles`
 * forwards the remaining arguments to the shared `LinkRolesCommand`. `unverify` removes a player's
 * stored link through `LinkRepository`. Missing or unknown subcommands show the help text. Tab
 * completion follows the same dispatch, so the suggestions match what `onCommand` accepts.
 */
package com.alvanor.linkingmc;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class LinkAdminCommand implements CommandExecutor, TabCompleter {
    private final LinkingMcPlugin plugin;
    private final LinkRolesCommand linkRolesCommand;
    private final LinkRepository linkRepository;

    public LinkAdminCommand(LinkingMcPlugin plugin, LinkRolesCommand linkRolesCommand, LinkRepository linkRepository) {
        this.plugin = plugin;
        this.linkRolesCommand = linkRolesCommand;
        this.linkRepository = linkRepository;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Denied senders get a message and `true`, so Bukkit does not also print the command's
        // usage string.
        if (!sender.hasPermission("linkingmc.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission.");
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            plugin.reloadPluginState();
            sender.sendMessage(ChatColor.GREEN + "LinkingMC reloaded.");
            return true;
        }

        if (args[0].equalsIgnoreCase("roles")) {
            // The leading "roles" token is dropped before delegating: `["roles", "list"]` becomes
            // `["list"]`, and a bare `["roles"]` becomes an empty array. The delegate's return
            // value is passed through, so a `false` from it makes Bukkit show usage.
            String[] roleArgs = Arrays.copyOfRange(args, 1, args.length);
            return linkRolesCommand.execute(sender, roleArgs);
        }

        if (args[0].equalsIgnoreCase("unverify")) {
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + "Usage: /link unverify <player>");
                return true;
            }
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
            if (target.getUniqueId() == null) {
                sender.sendMessage(ChatColor.RED + "Player not found.");
                return true;
            }
            // The link state is read before unlinking so the reply can say whether anything was
            // removed; `unlinkMinecraft` does nothing when no link exists.
            boolean wasLinked = linkRepository.getDiscordId(target.getUniqueId()).isPresent();
            linkRepository.unlinkMinecraft(target.getUniqueId());
            if (wasLinked) {
                sender.sendMessage(ChatColor.GREEN + "Unverified " + target.getName() + ".");
            } else {
                sender.sendMessage(ChatColor.YELLOW + target.getName() + " was not verified.");
            }
            return true;
        }

        sendHelp(sender);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("linkingmc.admin")) {
            return List.of();
        }

        // The typed prefix is lowercased, so "Re" becomes "re" and suggests "reload"; an empty
        // first argument suggests all four subcommands.
        if (args.length == 1) {
            return List.of("help", "reload", "roles", "unverify").stream()
                    .filter(value -> value.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }
        // Any depth past "roles" is completed by `LinkRolesCommand`, using the same argument shift
        // as `onCommand`.
        if (args.length >= 2 && args[0].equalsIgnoreCase("roles")) {
            String[] roleArgs = Arrays.copyOfRange(args, 1, args.length);
            return linkRolesCommand.tabComplete(sender, roleArgs);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("unverify")) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            // Known offline players whose name starts with the prefix, ignoring case, are
            // suggested. Entries without a name are skipped, and the list is sorted
            // case-insensitively and capped at 50.
            return Arrays.stream(Bukkit.getOfflinePlayers())
                    .map(OfflinePlayer::getName)
                    .filter(name -> name != null && name.toLowerCase(Locale.ROOT).startsWith(prefix))
                    .sorted(String::compareToIgnoreCase)
                    .limit(50)
                    .collect(Collectors.toList());
        }
        return List.of();
    }

    /**
     * The help text also lists `/verify` and `/rank`, which other executors handle.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.AQUA + "LinkingMC commands:");
        sender.sendMessage(ChatColor.GRAY + "/verify");
        sender.sendMessage(ChatColor.GRAY + "/verify status");
        sender.sendMessage(ChatColor.GRAY + "/link unverify <player>");
        sender.sendMessage(ChatColor.GRAY + "/link reload");
        sender.sendMessage(ChatColor.GRAY + "/link roles list");
        sender.sendMessage(ChatColor.GRAY + "/link roles remove <group>");
        sender.sendMessage(ChatColor.GRAY + "/link roles <group> <discord-role-name>");
        sender.sendMessage(ChatColor.GRAY + "/rank <user> <rank>");
    }
}
