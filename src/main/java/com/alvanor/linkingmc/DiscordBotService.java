/*
 * Links Discord members to Minecraft players and keeps mapped guild roles and LuckPerms groups in
 * step in both directions. start() builds a JDA client that registers /verify when the configured
 * guild is ready, and also receives slash commands and member role events. A /verify with a valid
 * code stores the link and then syncs roles from LuckPerms. syncDiscordRolesFromLuckPerms adds or
 * removes mapped roles to match the player's mapped groups, while role events push group changes
 * the other way. ownRoleChanges lets the event handlers recognise the bot's own queued role
 * changes, so that those echoes resync instead of rewriting LuckPerms.
 */
package com.alvanor.linkingmc;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.events.guild.GuildReadyEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRoleAddEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRoleRemoveEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestAction;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.MemberCachePolicy;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;
import net.dv8tion.jda.api.utils.data.DataObject;

import org.bukkit.Bukkit;

public final class DiscordBotService extends ListenerAdapter {
    private final LinkingMcPlugin plugin;
    private final LinkRepository linkRepository;
    private final LinkCodeService linkCodeService;
    private final GroupRoleStore groupRoleStore;
    private final LuckPermsSyncService luckPermsSyncService;
    /**
     * Marks have the form memberId + "+" or "-" + roleId. A sync callback adds them and a role
     * event handler consumes them, and these may run on different threads, so the set is
     * concurrent. Each mark is dropped once, either by its matching event or by the failure of its
     * request.
     */
    private final Set<String> ownRoleChanges = ConcurrentHashMap.newKeySet();
    /**
     * Null before start(), when the token or guild ID is blank, when build() threw, and after
     * stop(). Everything reads it through guild() or a local copy.
     */
    private volatile JDA jda;

    public DiscordBotService(
        LinkingMcPlugin plugin,
        LinkRepository linkRepository,
        LinkCodeService linkCodeService,
        GroupRoleStore groupRoleStore,
        LuckPermsSyncService luckPermsSyncService
    ) {
        this.plugin = plugin;
        this.linkRepository = linkRepository;
        this.linkCodeService = linkCodeService;
        this.groupRoleStore = groupRoleStore;
        this.luckPermsSyncService = luckPermsSyncService;
    }

    public void start() {
        // With either setting blank, jda stays null, so guild() returns null and every sync and
        // role lookup does nothing.
        if (plugin.getDiscordToken().isBlank() || plugin.getDiscordGuildId().isBlank()) {
            plugin.getLogger().warning("discord.bot-token or discord.guild-id is not set in config.yml; the Discord bot is not started.");
            return;
        }

        // Only the GUILD_MEMBERS intent is requested, which carries the member role events.
        // MemberCachePolicy.ALL keeps members cached, because guild.getMemberById below reads only
        // the cache.
        JDABuilder builder = JDABuilder.createLight(plugin.getDiscordToken(), GatewayIntent.GUILD_MEMBERS)
                .setMemberCachePolicy(MemberCachePolicy.ALL)
                .addEventListeners(this);
        // If discord.api-url is set, REST calls go to that base URL. The gateway address must then
        // come from the same base, so the session controller is replaced to ask it.
        String apiUrl = plugin.getConfig().getString("discord.api-url", "");
        if (!apiUrl.isBlank()) {
            RestConfig restConfig = new RestConfig().setBaseUrl(apiUrl);
            builder.setRestConfig(restConfig).setSessionController(new SessionControllerAdapter() {
                @Override
                public String getGateway() {
                    // "gateway" is appended to the base URL as it stands, so the base needs a
                    // trailing slash: ".../api/" gives ".../api/gateway". The JSON's "url" field
                    // becomes the websocket address, and IO errors are rethrown unchecked because
                    // getGateway declares no checked exception.
                    try (InputStream in = new URL(restConfig.getBaseUrl() + "gateway").openStream()) {
                        return DataObject.fromJson(in).getString("url");
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            });
        }

        // A RuntimeException from build() is logged and swallowed, so the plug-in keeps running
        // with jda left null.
        try {
            this.jda = builder.build();
        } catch (RuntimeException e) {
            plugin.getLogger().severe("Failed to start the Discord bot: " + e.getMessage());
        }
    }

    public void stop() {
        // The field is cleared before shutdown, so guild() calls made from then on already see no
        // client.
        JDA current = jda;
        jda = null;
        if (current != null) {
            current.shutdown();
        }
    }

    public JDA getJda() {
        return jda;
    }

    public List<String> getGuildRoleNames() {
        Guild guild = guild();
        if (guild == null) {
            return List.of();
        }
        // Excludes the public (@everyone) role. The tests show these names as the tab completions
        // for /link roles.
        return guild.getRoles().stream().filter(role -> !role.isPublicRole()).map(Role::getName).toList();
    }

    /**
     * For each mapped group whose role exists in the guild, adds the role if the player is in the
     * group and lacks it, or removes it if the player is not in the group but has it. Unmapped
     * roles are left alone. Does nothing if the bot is down, the player is unlinked, or the member
     * is not cached.
     */
    public void syncDiscordRolesFromLuckPerms(UUID playerId) {
        // Read on the main thread, where this plug-in changes groups, so that no sync sees a change half done.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Guild guild = guild();
            Optional<String> discordId = linkRepository.getDiscordId(playerId);
            // A null guild short-circuits before the Discord ID is used, so get() is only reached
            // when the ID is present.
            Member member = guild == null || discordId.isEmpty() ? null : guild.getMemberById(discordId.get());
            if (member == null) {
                return;
            }

            // getMappedGroups completes later; the comparison then uses the guild and member
            // captured on the main thread.
            luckPermsSyncService.getMappedGroups(playerId).thenAccept(groups -> {
                for (String group : groupRoleStore.mappedGroups()) {
                    // The mapped role name matches guild roles ignoring case; if several share the
                    // name, the first one found is used.
                    Role role = groupRoleStore.roleForGroup(group)
                            .flatMap(roleName -> guild.getRolesByName(roleName, true).stream().findFirst())
                            .orElse(null);
                    if (role == null) {
                        continue;
                    }
                    boolean has = member.getRoles().contains(role);
                    // Example: groups {vip}, mappings vip -> "VIP Role" and mvp -> "MVP", and a
                    // member holding only MVP. VIP Role is queued to be added and MVP to be
                    // removed, both marked as the bot's own, as the linking test shows.
                    if (groups.contains(group) && !has) {
                        queueOwnRoleChange(guild.addRoleToMember(member, role), member, "+", role);
                    } else if (!groups.contains(group) && has) {
                        queueOwnRoleChange(guild.removeRoleFromMember(member, role), member, "-", role);
                    }
                }
            });
        });
    }

    @Override
    public void onGuildReady(GuildReadyEvent event) {
        // Other guilds the bot is in get no command. updateCommands() replaces this guild's whole
        // command list with /verify alone.
        if (event.getGuild().getId().equals(plugin.getDiscordGuildId())) {
            event.getGuild().updateCommands().addCommands(Commands.slash("verify", "Link your Minecraft account")
                    .addOption(OptionType.STRING, "code", "The code that /verify gave you in Minecraft", true)).queue();
        }
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        if (!event.getName().equals("verify")) {
            return;
        }

        // Null means no usable code. The tests show codes are single use, expire after the
        // configured lifetime, and match despite surrounding spaces or lower case.
        UUID playerId = linkCodeService.consumeCode(event.getOption("code", OptionMapping::getAsString));
        if (playerId == null) {
            event.reply("That code is invalid or expired. Run /verify in Minecraft for a new one.").setEphemeral(true).queue();
            return;
        }

        // The tests show a Discord ID linked again to another player is taken off the first one.
        linkRepository.link(playerId, event.getUser().getId());
        // getName() can be null for a player the server does not know, so the UUID is shown
        // instead.
        String playerName = Bukkit.getOfflinePlayer(playerId).getName();
        event.reply("Linked to Minecraft player " + (playerName == null ? playerId : playerName) + ".").setEphemeral(true).queue();
        // Right after linking, this gives the member the roles of the player's current mapped
        // groups.
        syncDiscordRolesFromLuckPerms(playerId);
    }

    @Override
    public void onGuildMemberRoleAdd(GuildMemberRoleAddEvent event) {
        // Only role additions the bot did not make count. If none maps to a group, the member is
        // resynced from LuckPerms, which undoes a foreign change. Otherwise one added group
        // becomes the player's single managed group; with several, it is whichever the HashSet
        // yields first. An event for an unlinked member does nothing.
        Set<String> addedGroups = groupsOf(notOwnRoleChanges(event.getMember(), event.getRoles(), "+"));
        linkRepository.getMinecraftUuid(event.getMember().getId()).ifPresent(playerId -> {
            if (addedGroups.isEmpty()) {
                syncDiscordRolesFromLuckPerms(playerId);
            } else {
                luckPermsSyncService.setSingleGroupFromDiscord(playerId, addedGroups.iterator().next(), plugin.getDefaultMinecraftGroup());
            }
        });
    }

    @Override
    public void onGuildMemberRoleRemove(GuildMemberRoleRemoveEvent event) {
        // LuckPerms is changed only when someone other than the bot removed a mapped role and the
        // member now holds no mapped role at all. In that case handleDiscordRoleRemoval gets the
        // default group, which the test sees as parents [default]. Any other removal just resyncs
        // from LuckPerms.
        Set<String> removedGroups = groupsOf(notOwnRoleChanges(event.getMember(), event.getRoles(), "-"));
        linkRepository.getMinecraftUuid(event.getMember().getId()).ifPresent(playerId -> {
            if (removedGroups.isEmpty() || !groupsOf(event.getMember().getRoles()).isEmpty()) {
                syncDiscordRolesFromLuckPerms(playerId);
            } else {
                luckPermsSyncService.handleDiscordRoleRemoval(playerId, removedGroups, plugin.getDefaultMinecraftGroup());
            }
        });
    }

    // The bot's own role changes come back as role events: they don't change LuckPerms, so that the two directions
    // can't undo each other; they sync again instead, with the member's roles as they now stand.
    private List<Role> notOwnRoleChanges(Member member, List<Role> roles, String change) {
        // remove() both checks and consumes the mark, so each queued change excuses exactly one
        // matching event; a repeat of that event counts as foreign.
        return roles.stream().filter(role -> !ownRoleChanges.remove(member.getId() + change + role.getId())).toList();
    }

    // A change that fails brings no role event, so its mark goes with the failure.
    private void queueOwnRoleChange(RestAction<Void> action, Member member, String change, Role role) {
        // The mark is added before queueing, so the echo event, which can arrive as soon as the
        // request completes, always finds it.
        String mark = member.getId() + change + role.getId();
        ownRoleChanges.add(mark);
        action.queue(null, failure -> {
            ownRoleChanges.remove(mark);
            // After dropping the mark, the failure still goes to JDA's default failure handler, so
            // it is reported as usual.
            RestAction.getDefaultFailure().accept(failure);
        });
    }

    private Set<String> groupsOf(List<Role> roles) {
        Set<String> groups = new HashSet<>();
        for (String group : groupRoleStore.mappedGroups()) {
            String roleName = groupRoleStore.roleForGroup(group).orElse("");
            // A group counts as present if any given role carries its mapped name, ignoring case.
            if (roles.stream().anyMatch(role -> role.getName().equalsIgnoreCase(roleName))) {
                groups.add(group);
            }
        }
        return groups;
    }

    private Guild guild() {
        // The local copy keeps a concurrent stop() from nulling the field between the null check
        // and the lookup.
        JDA current = jda;
        return current == null ? null : current.getGuildById(plugin.getDiscordGuildId());
    }
}
