/*
 * Handles an admin command that lists, removes or sets the group-to-Discord-role mappings kept by
 * GroupRoleStore, and offers tab completions for it. onCommand and onTabComplete pass straight to
 * execute and tabComplete, and both need the linkingmc.admin permission. Completions come from
 * three sources: the words list and remove plus LuckPerms' loaded group names for the first
 * argument, the stored groups after remove, and DiscordBotService's guild role names for a role.
 */
package com.alvanor.linkingmc;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class LinkRolesCommand implements CommandExecutor, TabCompleter {
    private final GroupRoleStore groupRoleStore;
    private final DiscordBotService discordBotService;
    private final LuckPerms luckPerms;

    public LinkRolesCommand(GroupRoleStore groupRoleStore, DiscordBotService discordBotService, LuckPerms luckPerms) {
        this.groupRoleStore = groupRoleStore;
        this.discordBotService = discordBotService;
        this.luckPerms = luckPerms;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return execute(sender, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return tabComplete(sender, args);
    }

    public boolean execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("linkingmc.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission.");
            // Every path returns true, even when refused, so Bukkit never adds the command's usage
            // text.
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("list")) {
            if (groupRoleStore.mappedGroups().isEmpty()) {
                sender.sendMessage(ChatColor.YELLOW + "No groups are mapped to Discord roles.");
            }
            for (String group : groupRoleStore.mappedGroups()) {
                sender.sendMessage(ChatColor.GRAY + group + " -> " + groupRoleStore.roleForGroup(group).orElse(""));
            }
            return true;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("remove")) {
            if (groupRoleStore.removeGroup(args[1])) {
                sender.sendMessage(ChatColor.GREEN + "Removed the Discord role of group " + args[1] + ".");
            } else {
                sender.sendMessage(ChatColor.YELLOW + "Group " + args[1] + " has no Discord role.");
            }
            return true;
        }

        // Reached for zero or one argument and for list or remove with the wrong count, e.g.
        // remove a b. Without the list/remove test, list x would map a group named list.
        if (args.length < 2 || args[0].equalsIgnoreCase("list") || args[0].equalsIgnoreCase("remove")) {
            sender.sendMessage(ChatColor.RED + "Usage: /link roles list | remove <group> | <group> <discord-role-name>");
            return true;
        }

        String group = args[0].toLowerCase(Locale.ROOT);
        // Every word after the group is joined with single spaces, so the args vip Very Important
        // store the role name Very Important.
        String roleName = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        groupRoleStore.setRole(group, roleName);
        sender.sendMessage(ChatColor.GREEN + "Mapped group " + group + " to Discord role " + roleName + ".");
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (!sender.hasPermission("linkingmc.admin") || args.length == 0) {
            return List.of();
        }

        // Only the last argument is completed, as a case-insensitive prefix. An empty last
        // argument, typed just after a space, matches every option.
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        Stream<String> options = Stream.empty();
        if (args.length == 1) {
            options = Stream.concat(Stream.of("list", "remove"),
                    luckPerms.getGroupManager().getLoadedGroups().stream().map(Group::getName));
        } else if (args.length == 2 && args[0].equalsIgnoreCase("remove")) {
            options = groupRoleStore.mappedGroups().stream();
        } else if (args.length == 2 && !args[0].equalsIgnoreCase("list")) {
            options = discordBotService.getGuildRoleNames().stream();
        }
        // distinct drops repeats, e.g. a LuckPerms group that is itself named list.
        return options
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted()
                .distinct()
                .collect(Collectors.toList());
    }
}
