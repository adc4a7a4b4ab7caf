/*
 * Keeps LuckPerms group membership and Discord roles in step, in both directions. LuckPerms node
 * and recalculation events schedule an asynchronous Discord role sync for the affected player.
 * Discord-driven changes go through a per-player queue: each request overwrites the player's
 * pending target group, and one processing chain per player applies the newest target. The chain
 * then loops until no newer request is waiting. Mapped-group lookups lowercase group names before
 * asking the group-role store.
 */
package com.alvanor.linkingmc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.node.NodeAddEvent;
import net.luckperms.api.event.node.NodeRemoveEvent;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.PermissionHolder;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.Bukkit;

public final class LuckPermsSyncService {
    private final LinkingMcPlugin plugin;
    private final LuckPerms luckPerms;
    private final GroupRoleStore groupRoleStore;
    /**
     * Players whose Discord write chain is running; a successful add is what starts a chain, so at
     * most one runs per player.
     */
    private final Set<UUID> discordWriteInFlight = ConcurrentHashMap.newKeySet();
    /**
     * Newest requested group per player; a later request replaces an unprocessed earlier one, so
     * only the last is applied.
     */
    private final ConcurrentHashMap<UUID, String> pendingFinalGroup = new ConcurrentHashMap<>();

    public LuckPermsSyncService(LinkingMcPlugin plugin, LuckPerms luckPerms, GroupRoleStore groupRoleStore) {
        this.plugin = plugin;
        this.luckPerms = luckPerms;
        this.groupRoleStore = groupRoleStore;
    }

    /**
     * Registers three listeners and returns a handle that closes all of them. Each listener only
     * schedules the Discord sync on a Bukkit async task and logs its own exceptions, so a failure
     * never reaches the event bus.
     */
    public AutoCloseable subscribeToLuckPermsEvents(DiscordBotService discordBotService) {
        EventBus eventBus = luckPerms.getEventBus();
        List<EventSubscription<?>> subscriptions = new ArrayList<>();

        subscriptions.add(eventBus.subscribe(plugin, NodeAddEvent.class, event -> {
            try {
                PermissionHolder target = event.getTarget();
                // Nodes added to groups rather than users, and nodes for unmapped or
                // non-inheritance groups, trigger nothing.
                if (target instanceof User user && isMappedGroupNode(event.getNode())) {
                    plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () ->
                            discordBotService.syncDiscordRolesFromLuckPerms(user.getUniqueId()));
                }
            } catch (Exception ex) {
                plugin.getLogger().warning("NodeAddEvent sync failed: " + ex.getMessage());
            }
        }));

        subscriptions.add(eventBus.subscribe(plugin, NodeRemoveEvent.class, event -> {
            try {
                PermissionHolder target = event.getTarget();
                if (target instanceof User user && isMappedGroupNode(event.getNode())) {
                    plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () ->
                            discordBotService.syncDiscordRolesFromLuckPerms(user.getUniqueId()));
                }
            } catch (Exception ex) {
                plugin.getLogger().warning("NodeRemoveEvent sync failed: " + ex.getMessage());
            }
        }));

        // Unlike the node events there is no filter here, so every user data recalculation
        // schedules a sync.
        subscriptions.add(eventBus.subscribe(plugin, UserDataRecalculateEvent.class, event -> {
            try {
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () ->
                        discordBotService.syncDiscordRolesFromLuckPerms(event.getUser().getUniqueId()));
            } catch (Exception ex) {
                plugin.getLogger().warning("UserDataRecalculateEvent sync failed: " + ex.getMessage());
            }
        }));

        return () -> subscriptions.forEach(EventSubscription::close);
    }

    /**
     * Completes with the lowercased names of inherited groups that have a role mapping; a user
     * inheriting "VIP" and "builder" with only vip mapped yields {"vip"}.
     */
    public CompletableFuture<Set<String>> getMappedGroups(UUID playerId) {
        return luckPerms.getUserManager().loadUser(playerId).thenApply(user -> {
            Set<String> groups = new HashSet<>();
            for (InheritanceNode node : user.getNodes(NodeType.INHERITANCE)) {
                String group = node.getGroupName().toLowerCase();
                if (groupRoleStore.roleForGroup(group).isPresent()) {
                    groups.add(group);
                }
            }
            return groups;
        });
    }

    /**
     * Walks every mapped group, adding ones in the target that the user lacks and removing ones
     * the user has but the target omits. Unmapped groups on the user and unmapped names in the
     * target are left alone. The user is saved only if something changed, and load failures are
     * logged rather than thrown.
     */
    public void reconcileLuckPermsGroups(UUID playerId, Set<String> targetMappedGroups) {
        luckPerms.getUserManager().loadUser(playerId).thenAccept(user -> {
            Set<String> currentMappedGroups = user.getNodes(NodeType.INHERITANCE).stream()
                    .map(InheritanceNode::getGroupName)
                    .map(String::toLowerCase)
                    .filter(group -> groupRoleStore.roleForGroup(group).isPresent())
                    .collect(Collectors.toSet());

            boolean changed = false;
            for (String group : groupRoleStore.mappedGroups()) {
                boolean shouldHave = targetMappedGroups.contains(group);
                boolean has = currentMappedGroups.contains(group);
                if (shouldHave && !has) {
                    InheritanceNode node = InheritanceNode.builder(group).build();
                    // Once any add or remove succeeds, `|=` keeps the flag true.
                    changed |= user.data().add(node).wasSuccessful();
                } else if (!shouldHave && has) {
                    // Every inheritance node for the group is collected, matched ignoring case, so
                    // nodes differing in case or context are all removed. Collecting into a list
                    // first means removal does not run over the node view being changed.
                    List<InheritanceNode> groupNodes = user.getNodes(NodeType.INHERITANCE).stream()
                            .filter(node -> node.getGroupName().equalsIgnoreCase(group))
                            .collect(Collectors.toList());
                    for (InheritanceNode groupNode : groupNodes) {
                        changed |= user.data().remove(groupNode).wasSuccessful();
                    }
                }
            }

            if (changed) {
                luckPerms.getUserManager().saveUser(user);
            }
        }).exceptionally(ex -> {
            plugin.getLogger().warning("Failed to reconcile LuckPerms groups for " + playerId + ": " + ex.getMessage());
            return null;
        });
    }

    /**
     * A null or blank primary group falls back to the default, and a null default becomes
     * "default". For example, primary null with default "Member" queues "member".
     */
    public void setSingleGroupFromDiscord(UUID playerId, String primaryGroup, String defaultGroup) {
        String finalGroup = primaryGroup == null ? "" : primaryGroup.toLowerCase();
        String normalizedDefault = defaultGroup == null ? "default" : defaultGroup.toLowerCase();
        if (finalGroup.isBlank()) {
            finalGroup = normalizedDefault;
        }
        enqueueDiscordWrite(playerId, finalGroup, normalizedDefault);
    }

    public void handleDiscordRoleRemoval(UUID playerId, Set<String> removedGroups, String defaultGroup) {
        // The default group, normalized as above, is queued as the player's only managed group.
        String normalizedDefault = defaultGroup == null || defaultGroup.isBlank() ? "default" : defaultGroup.toLowerCase();
        enqueueDiscordWrite(playerId, normalizedDefault, normalizedDefault);
    }

    /**
     * Only the first request while no chain is running schedules work, one tick later on the main
     * thread. For example, requests for vip, mod and default in one tick produce one task that
     * applies "default". The defaultGroup used is the one from the call that started the chain.
     */
    private void enqueueDiscordWrite(UUID playerId, String finalGroup, String defaultGroup) {
        pendingFinalGroup.put(playerId, finalGroup);
        if (!discordWriteInFlight.add(playerId)) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> processQueuedDiscordWrite(playerId, defaultGroup));
    }

    private void processQueuedDiscordWrite(UUID playerId, String defaultGroup) {
        // Removing the entry claims it; a request arriving after this point is seen by
        // scheduleOrFinishQueuedWrite.
        String finalGroup = pendingFinalGroup.remove(playerId);
        if (finalGroup == null) {
            discordWriteInFlight.remove(playerId);
            return;
        }

        // A copy, so adding the default group does not touch the store's set.
        Set<String> managedGroups = new HashSet<>(groupRoleStore.mappedGroups());
        // The default group counts as managed so it is replaced like a mapped group; any other
        // inherited group survives.
        managedGroups.add(defaultGroup);

        luckPerms.getUserManager().loadUser(playerId).whenComplete((loadedUser, throwable) -> {
            // A failed or empty load still passes through scheduleOrFinishQueuedWrite, so the
            // in-flight flag is released or the chain continues.
            if (throwable != null || loadedUser == null) {
                plugin.getLogger().warning("Failed to load LuckPerms user for " + playerId + ": " + (throwable == null ? "unknown error" : throwable.getMessage()));
                scheduleOrFinishQueuedWrite(playerId, defaultGroup);
                return;
            }

            boolean changed = false;
            // The nodes are copied before the loop because the loop removes nodes from the same
            // user.
            List<InheritanceNode> inheritedGroups = new ArrayList<>(loadedUser.getNodes(NodeType.INHERITANCE));
            for (InheritanceNode node : inheritedGroups) {
                if (managedGroups.contains(node.getGroupName().toLowerCase())) {
                    changed |= loadedUser.data().remove(node).wasSuccessful();
                }
            }

            if (!finalGroup.isBlank()) {
                InheritanceNode targetNode = InheritanceNode.builder(finalGroup.toLowerCase()).build();
                changed |= loadedUser.data().add(targetNode).wasSuccessful();
            }

            if (!changed) {
                scheduleOrFinishQueuedWrite(playerId, defaultGroup);
                return;
            }

            // The chain continues whether or not the save succeeds.
            luckPerms.getUserManager().saveUser(loadedUser).whenComplete((ignored, saveThrowable) -> {
                if (saveThrowable != null) {
                    plugin.getLogger().warning("Failed to save LuckPerms user " + playerId + ": " + saveThrowable.getMessage());
                }
                scheduleOrFinishQueuedWrite(playerId, defaultGroup);
            });
        });
    }

    /**
     * If a newer target arrived during processing, the chain runs again one tick later and keeps
     * the flag. Otherwise the flag is released. The second check catches a request that arrived
     * between the first check and the release: that request saw the flag still set and scheduled
     * nothing. Its add() lets only one side restart the chain.
     */
    private void scheduleOrFinishQueuedWrite(UUID playerId, String defaultGroup) {
        if (pendingFinalGroup.containsKey(playerId)) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> processQueuedDiscordWrite(playerId, defaultGroup), 1L);
            return;
        }
        discordWriteInFlight.remove(playerId);
        if (pendingFinalGroup.containsKey(playerId) && discordWriteInFlight.add(playerId)) {
            Bukkit.getScheduler().runTask(plugin, () -> processQueuedDiscordWrite(playerId, defaultGroup));
        }
    }

    /**
     * Only inheritance nodes whose lowercased group has a role mapping count.
     */
    private boolean isMappedGroupNode(Node node) {
        if (node instanceof InheritanceNode inheritanceNode) {
            String group = inheritanceNode.getGroupName().toLowerCase();
            return groupRoleStore.roleForGroup(group).isPresent();
        }
        return false;
    }
}
