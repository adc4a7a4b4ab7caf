/*
 * Plugin entry point that builds and wires the link storage, code service, role stores, LuckPerms
 * sync, Discord bot and commands. `onEnable` runs in a fixed order: config and stores are loaded,
 * LuckPerms is required (otherwise the plugin disables itself), services and commands are built,
 * the LuckPerms event subscription is recorded, the bot starts, and two repeating async tasks are
 * scheduled. `onDisable` closes recorded subscriptions and then stops the bot. `reloadPluginState`
 * re-reads config, stores and links, then restarts the bot.
 */
package com.alvanor.linkingmc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dv8tion.jda.api.JDA;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class LinkingMcPlugin extends JavaPlugin {
    private LinkRepository linkRepository;
    private LinkCodeService linkCodeService;
    private GroupRoleStore groupRoleStore;
    private GuiRankStore guiRankStore;
    private LuckPermsSyncService luckPermsSyncService;
    private DiscordBotService discordBotService;
    private LuckPerms luckPerms;

    /**
     * Holds handles opened in `onEnable` that must be closed in `onDisable`.
     */
    private final List<AutoCloseable> closeables = new ArrayList<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        this.linkRepository = new LinkRepository(this);
        this.linkRepository.load();
        // The TTL is read once here (default 300 seconds), so a later `reloadPluginState` does not
        // change it for this service.
        this.linkCodeService = new LinkCodeService(getConfig().getLong("link-code-ttl-seconds", 300));
        this.groupRoleStore = new GroupRoleStore(this);
        this.groupRoleStore.load();
        this.guiRankStore = new GuiRankStore(this);
        this.guiRankStore.load();

        try {
            // When LuckPerms is not loaded this throws `IllegalStateException`. The plugin then
            // disables itself and returns before any command, listener or task is registered,
            // leaving the later service fields null.
            this.luckPerms = LuckPermsProvider.get();
        } catch (IllegalStateException exception) {
            getLogger().severe("LuckPerms API is not available. Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        this.luckPermsSyncService = new LuckPermsSyncService(this, luckPerms, groupRoleStore);
        this.discordBotService = new DiscordBotService(this, linkRepository, linkCodeService, groupRoleStore, luckPermsSyncService);

        // One instance serves both `/linkroles` and the `/link roles` subcommand.
        LinkRolesCommand linkRolesExecutor = new LinkRolesCommand(groupRoleStore, discordBotService, luckPerms);

        PluginCommand verifyCommand = getCommand("verify");
        // `getCommand` returns null for commands not declared in `plugin.yml`; such commands are
        // skipped rather than failing startup.
        if (verifyCommand != null) {
            verifyCommand.setExecutor(new VerifyCommand(this, linkRepository, linkCodeService, discordBotService));
        }

        PluginCommand linkRolesCommand = getCommand("linkroles");
        if (linkRolesCommand != null) {
            linkRolesCommand.setExecutor(linkRolesExecutor);
            linkRolesCommand.setTabCompleter(linkRolesExecutor);
        }

        PluginCommand adminLinkCommand = getCommand("link");
        if (adminLinkCommand != null) {
            LinkAdminCommand adminExecutor = new LinkAdminCommand(this, linkRolesExecutor, linkRepository);
            adminLinkCommand.setExecutor(adminExecutor);
            adminLinkCommand.setTabCompleter(adminExecutor);
        }

        RankCommand rankExecutor = new RankCommand(this, groupRoleStore, guiRankStore, luckPerms);
        PluginCommand rankCommand = getCommand("rank");
        if (rankCommand != null) {
            rankCommand.setExecutor(rankExecutor);
            rankCommand.setTabCompleter(rankExecutor);
        }
        // `RankCommand` is also registered as an event listener.
        getServer().getPluginManager().registerEvents(rankExecutor, this);

        closeables.add(luckPermsSyncService.subscribeToLuckPermsEvents(discordBotService));
        discordBotService.start();

        // At 20 ticks per second, 20 × 60 = 1200 ticks, so expired codes are purged every minute
        // after a one-minute delay, off the main thread.
        getServer().getScheduler().runTaskTimerAsynchronously(this, linkCodeService::cleanupExpiredCodes, 20L * 60L, 20L * 60L);
        // Every 5 minutes (6000 ticks), each online player with a stored Discord link has their
        // Discord roles resynced from LuckPerms.
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            for (Player onlinePlayer : getServer().getOnlinePlayers()) {
                if (linkRepository.getDiscordId(onlinePlayer.getUniqueId()).isPresent()) {
                    discordBotService.syncDiscordRolesFromLuckPerms(onlinePlayer.getUniqueId());
                }
            }
        }, 20L * 60L * 5L, 20L * 60L * 5L);
    }

    @Override
    public void onDisable() {
        // A close failure is logged and the loop continues, so one bad handle does not keep the
        // others open.
        for (AutoCloseable closeable : closeables) {
            try {
                closeable.close();
            } catch (Exception e) {
                getLogger().warning("Failed to close subscription: " + e.getMessage());
            }
        }
        closeables.clear();
        // The null check covers the case where `onEnable` returned early before the bot service
        // was created.
        if (discordBotService != null) {
            discordBotService.stop();
        }
    }

    public String getDiscordGuildId() {
        // Returns an empty string when the guild ID is not configured; the token getter below
        // works the same way.
        return getConfig().getString("discord.guild-id", "");
    }

    public String getDiscordToken() {
        return getConfig().getString("discord.bot-token", "");
    }

    public String getDefaultMinecraftGroup() {
        return getConfig().getString("sync.default-group", "default");
    }

    public void syncDiscordFromLuckPerms(UUID playerId) {
        if (discordBotService != null) {
            discordBotService.syncDiscordRolesFromLuckPerms(playerId);
        }
    }

    public JDA getJda() {
        // Returns null when the bot service was never created.
        return discordBotService == null ? null : discordBotService.getJda();
    }

    public void reloadPluginState() {
        // Config is reloaded first so the store loads and the bot restart that follow use the new
        // values.
        reloadConfig();
        if (groupRoleStore != null) {
            groupRoleStore.load();
        }
        if (guiRankStore != null) {
            guiRankStore.load();
        }
        if (linkRepository != null) {
            linkRepository.load();
        }
        if (discordBotService != null) {
            discordBotService.stop();
            discordBotService.start();
        }
    }
}
