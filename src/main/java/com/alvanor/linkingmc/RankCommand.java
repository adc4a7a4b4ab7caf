/*
 * Implements a /rank command that gives a player one managed LuckPerms group and strips the other
 * managed groups plus "default". It runs directly from two arguments or through a chain of 54- and
 * 27-slot chest screens. Each screen is tagged with a holder record carrying its page and the
 * exact list it drew, so click handlers turn a slot back into an entry without rebuilding
 * anything. The usual path is player select, then rank select, then confirm; from confirm,
 * separate player and rank pickers lead back to confirm. Every path ends in executeRank, which
 * loads, edits and saves the user asynchronously, then reports back on the server thread.
 */
package com.alvanor.linkingmc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class RankCommand implements CommandExecutor, TabCompleter, Listener {
    /**
     * Entries fill slots 0 to 44, the top five rows of a 54-slot chest; the bottom row holds the
     * Previous (45), Close (49) and Next (53) buttons placed by setNav.
     */
    private static final int PAGE_SIZE = 45;

    private final LinkingMcPlugin plugin;
    private final GroupRoleStore groupRoleStore;
    private final GuiRankStore guiRankStore;
    private final LuckPerms luckPerms;

    public RankCommand(
        LinkingMcPlugin plugin,
        GroupRoleStore groupRoleStore,
        GuiRankStore guiRankStore,
        LuckPerms luckPerms
    ) {
        this.plugin = plugin;
        this.groupRoleStore = groupRoleStore;
        this.guiRankStore = guiRankStore;
        this.luckPerms = luckPerms;
    }

    /**
     * The permission check comes first, and every branch returns true, so Bukkit never prints the
     * plugin.yml usage text. Two or more arguments run the change at once, ignoring any beyond the
     * second. One argument from a player opens rank select for that name, and none opens player
     * select. The console must give both arguments.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("linkingmc.rank")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission.");
            return true;
        }

        if (args.length >= 2) {
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
            // The resolved player may have no stored name, so the typed text is kept for messages
            // in that case; the UUID still comes from the resolved player.
            String identifier = target.getName() != null && !target.getName().isBlank() ? target.getName() : args[0];
            // The rank is lowercased here and again inside executeRank when the group node is
            // built.
            return executeRank(sender, target.getUniqueId(), identifier, args[1].toLowerCase(Locale.ROOT));
        }

        if (sender instanceof Player player) {
            if (args.length == 1) {
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
                openRankSelectGui(player, target.getUniqueId(), target.getName() != null ? target.getName() : args[0], 0);
                return true;
            }

            openPlayerSelectGui(player, 0);
            return true;
        }

        sender.sendMessage(ChatColor.RED + "Console usage: /rank <user> <rank>");
        return true;
    }

    /**
     * For the first argument this suggests the names of every offline player the server knows,
     * matched by case-insensitive prefix, sorted, and cut to 50. For the second it suggests
     * managed ranks. Typing "al" offers both "Alex" and "alvin".
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("linkingmc.rank")) {
            return List.of();
        }

        if (args.length == 1) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            return Arrays.stream(Bukkit.getOfflinePlayers())
                .map(OfflinePlayer::getName)
                .filter(n -> n != null && n.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted(String::compareToIgnoreCase)
                .limit(50)
                .collect(Collectors.toList());
        }

        if (args.length == 2) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            List<String> ranks = buildAutoRanks();

            // Rank names are compared to the lowercased prefix as stored. Because sorted runs
            // before distinct, duplicate names from the store end up next to each other and are
            // dropped.
            return ranks.stream()
                .filter(r -> r.startsWith(prefix))
                .sorted()
                .distinct()
                .collect(Collectors.toList());
        }

        return List.of();
    }

    /**
     * Sends clicks to the handler for whichever screen is open, chosen by the record type of the
     * top inventory's holder.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof GuiHolder holder)) {
            return;
        }

        // The click is cancelled before checking which inventory was hit, so shift-clicks from the
        // player's own inventory cannot move items into the screen either.
        event.setCancelled(true);
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(top)) {
            return;
        }

        ItemStack clicked = event.getCurrentItem();
        // Empty slots are ignored, so a missing Previous or Next arrow and blank grid cells never
        // reach the handlers.
        if (clicked == null || clicked.getType() == Material.AIR) {
            return;
        }

        if (holder instanceof PlayerSelectHolder playerHolder) {
            handlePlayerSelectClick(player, playerHolder, event.getSlot(), clicked);
            return;
        }

        if (holder instanceof RankSelectHolder rankHolder) {
            handleRankSelectClick(player, rankHolder, event.getSlot(), clicked);
            return;
        }

        if (holder instanceof ConfirmHolder confirmHolder) {
            handleConfirmClick(player, confirmHolder, event.getSlot(), clicked);
            return;
        }

        if (holder instanceof ConfirmPlayerSelectHolder confirmPlayerHolder) {
            handleConfirmPlayerSelectClick(player, confirmPlayerHolder, event.getSlot());
            return;
        }

        if (holder instanceof ConfirmRankSelectHolder confirmRankHolder) {
            handleConfirmRankSelectClick(player, confirmRankHolder, event.getSlot());
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof GuiHolder)) {
            return;
        }
    }

    /**
     * Builds the groups to strip from the mapped groups plus "default", minus the chosen rank, so
     * the chosen rank is never removed and then added back. With mapped [vip, mod] and rank "vip",
     * the groups to strip are [mod, default]. Because rank is a String, List.remove(Object)
     * removes by equality, not by index.
     */
    private boolean executeRank(CommandSender sender, UUID targetUuid, String identifier, String rank) {
        List<String> toRemove = new ArrayList<>(groupRoleStore.mappedGroups());
        if (!toRemove.contains("default")) {
            toRemove.add("default");
        }
        toRemove.remove(rank);

        // The load callback is not assumed to run on the server thread, so every message to the
        // sender is posted back through the scheduler.
        luckPerms.getUserManager().loadUser(targetUuid).whenComplete((user, throwable) -> {
            if (throwable != null || user == null) {
                Bukkit.getScheduler().runTask(plugin, () ->
                    sender.sendMessage(ChatColor.RED + "Failed to load user " + identifier + " in LuckPerms."));
                return;
            }

            boolean changed = false;
            // Copying the nodes first means removals do not change the collection being looped
            // over.
            List<InheritanceNode> inheritedGroups = new ArrayList<>(user.getNodes(NodeType.INHERITANCE));
            for (InheritanceNode node : inheritedGroups) {
                // Group names are lowercased before lookup, while the names to strip are compared
                // as the store returned them.
                if (toRemove.contains(node.getGroupName().toLowerCase(Locale.ROOT))) {
                    changed |= user.data().remove(node).wasSuccessful();
                }
            }

            // An add reports no success when the user already has the node. If nothing was removed
            // either, changed stays false and the save is skipped.
            changed |= user.data()
                .add(InheritanceNode.builder(rank.toLowerCase(Locale.ROOT)).build())
                .wasSuccessful();

            if (!changed) {
                Bukkit.getScheduler().runTask(plugin, () ->
                    sender.sendMessage(ChatColor.YELLOW + identifier + " already has rank " + rank + "."));
                return;
            }

            // The Discord sync runs only after a successful save, on the server thread, so it
            // reads the groups that were just saved.
            luckPerms.getUserManager().saveUser(user).whenComplete((ignored, saveThrowable) -> {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (saveThrowable != null) {
                        sender.sendMessage(ChatColor.RED + "Failed to save rank for " + identifier + ".");
                        return;
                    }

                    sender.sendMessage(ChatColor.GREEN + "Set rank for " + identifier + " to " + rank + " (old managed ranks removed).");
                    plugin.syncDiscordFromLuckPerms(targetUuid);
                });
            });
        });

        // This returns before the async work ends, and the result arrives later as a chat message.
        return true;
    }

    /**
     * Online players are sorted case-insensitively, and the holder keeps that same list, so a slot
     * maps to the player drawn there even if someone joins or leaves before the click. On page 1
     * with 50 players, start is 45 and end is 50, so slots 0 to 4 are filled.
     */
    private void openPlayerSelectGui(Player viewer, int page) {
        List<Player> players = Bukkit.getOnlinePlayers().stream()
            .sorted(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER))
            .collect(Collectors.toList());

        Inventory inv = Bukkit.createInventory(new PlayerSelectHolder(page, players), 54, "Select Player");
        int start = page * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, players.size());

        for (int i = start; i < end; i++) {
            Player target = players.get(i);
            int slot = i - start;
            inv.setItem(slot, playerHeadItem(target, ChatColor.AQUA + target.getName(), "Click to select"));
        }

        setNav(inv, page, players.size());
        viewer.openInventory(inv);
    }

    /**
     * Same layout as player select, but the holder carries the rank already chosen, so picking a
     * player returns to confirm instead of rank select.
     */
    private void openPlayerSelectForConfirmGui(Player viewer, String selectedRank, int page) {
        List<Player> players = Bukkit.getOnlinePlayers().stream()
            .sorted(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER))
            .collect(Collectors.toList());

        Inventory inv = Bukkit.createInventory(new ConfirmPlayerSelectHolder(selectedRank, page, players), 54, "Select Player");
        int start = page * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, players.size());

        for (int i = start; i < end; i++) {
            Player target = players.get(i);
            int slot = i - start;
            inv.setItem(slot, playerHeadItem(target, ChatColor.AQUA + target.getName(), "Click to select"));
        }

        setNav(inv, page, players.size());
        viewer.openInventory(inv);
    }

    /**
     * Each rank's icon comes from guiRankStore, and the lore names the target, so the viewer can
     * see who will be changed.
     */
    private void openRankSelectGui(Player viewer, UUID targetUuid, String targetName, int page) {
        List<String> ranks = buildAutoRanks();

        Inventory inv = Bukkit.createInventory(new RankSelectHolder(targetUuid, targetName, page, ranks), 54, "Select Rank");
        int start = page * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, ranks.size());

        for (int i = start; i < end; i++) {
            String rank = ranks.get(i);
            int slot = i - start;
            Material icon = guiRankStore.getIcon(rank);
            inv.setItem(slot, namedItem(icon, ChatColor.YELLOW + rank, ChatColor.GRAY + "Target: " + targetName));
        }

        setNav(inv, page, ranks.size());
        viewer.openInventory(inv);
    }

    /**
     * Same layout as rank select, but its holder routes the pick back to confirm while keeping the
     * current target.
     */
    private void openRankSelectForConfirmGui(Player viewer, UUID targetUuid, String targetName, int page) {
        List<String> ranks = buildAutoRanks();

        Inventory inv = Bukkit.createInventory(new ConfirmRankSelectHolder(targetUuid, targetName, page, ranks), 54, "Select Rank");
        int start = page * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, ranks.size());

        for (int i = start; i < end; i++) {
            String rank = ranks.get(i);
            int slot = i - start;
            Material icon = guiRankStore.getIcon(rank);
            inv.setItem(slot, namedItem(icon, ChatColor.YELLOW + rank, ChatColor.GRAY + "Target: " + targetName));
        }

        setNav(inv, page, ranks.size());
        viewer.openInventory(inv);
    }

    /**
     * The slots used here (11 user, 13 rank, 15 execute, 22 cancel) must match the numbers tested
     * in handleConfirmClick.
     */
    private void openConfirmGui(Player viewer, UUID targetUuid, String targetName, String rank) {
        Inventory inv = Bukkit.createInventory(new ConfirmHolder(targetUuid, targetName, rank), 27, "Confirm Rank");

        inv.setItem(11, playerHeadItem(Bukkit.getOfflinePlayer(targetUuid), ChatColor.AQUA + "User", targetName + " (click to change)"));

        inv.setItem(13, namedItem(guiRankStore.getIcon(rank), ChatColor.YELLOW + "Rank", rank + " (click to change)"));

        inv.setItem(15, namedItem(Material.EMERALD_BLOCK, ChatColor.GREEN + "Execute", "/rank " + targetName + " " + rank));

        inv.setItem(22, namedItem(Material.BARRIER, ChatColor.RED + "Cancel", "Close"));

        viewer.openInventory(inv);
    }

    /**
     * Navigation slots are tested before the grid range, using the same conditions setNav uses to
     * draw the arrows. A grid slot becomes an index as page times 45 plus slot, so page 2, slot 3
     * gives 93.
     */
    private void handlePlayerSelectClick(Player viewer, PlayerSelectHolder holder, int slot, ItemStack clicked) {
        if (slot == 45 && holder.page > 0) {
            openPlayerSelectGui(viewer, holder.page - 1);
            return;
        }

        if (slot == 53 && ((holder.page + 1) * PAGE_SIZE) < holder.players.size()) {
            openPlayerSelectGui(viewer, holder.page + 1);
            return;
        }

        if (slot == 49) {
            viewer.closeInventory();
            return;
        }

        // Bottom-row slots with no button (46 to 48 and 50 to 52) stop here.
        if (slot < 0 || slot >= PAGE_SIZE) {
            return;
        }

        int index = (holder.page * PAGE_SIZE) + slot;
        if (index < 0 || index >= holder.players.size()) {
            return;
        }

        Player target = holder.players.get(index);
        // The rank list always starts at page 0 for a newly chosen player.
        openRankSelectGui(viewer, target.getUniqueId(), target.getName(), 0);
    }

    /**
     * Uses the same slot-to-index scheme as player select, over the rank list stored in the
     * holder.
     */
    private void handleRankSelectClick(Player viewer, RankSelectHolder holder, int slot, ItemStack clicked) {
        if (slot == 45 && holder.page > 0) {
            openRankSelectGui(viewer, holder.targetUuid, holder.targetName, holder.page - 1);
            return;
        }

        if (slot == 53 && ((holder.page + 1) * PAGE_SIZE) < holder.ranks.size()) {
            openRankSelectGui(viewer, holder.targetUuid, holder.targetName, holder.page + 1);
            return;
        }

        if (slot == 49) {
            viewer.closeInventory();
            return;
        }

        if (slot < 0 || slot >= PAGE_SIZE) {
            return;
        }

        int index = (holder.page * PAGE_SIZE) + slot;
        if (index < 0 || index >= holder.ranks.size()) {
            return;
        }

        openConfirmGui(viewer, holder.targetUuid, holder.targetName, holder.ranks.get(index));
    }

    /**
     * Clicks on the confirm screen either reopen a picker for one field, keeping the other, or act
     * on the stored choice.
     */
    private void handleConfirmClick(Player viewer, ConfirmHolder holder, int slot, ItemStack clicked) {
        if (slot == 11) {
            openPlayerSelectForConfirmGui(viewer, holder.rank, 0);
            return;
        }

        if (slot == 13) {
            openRankSelectForConfirmGui(viewer, holder.targetUuid, holder.targetName, 0);
            return;
        }

        if (slot == 15) {
            // The screen closes right away, and the outcome arrives later in chat once LuckPerms
            // finishes.
            executeRank(viewer, holder.targetUuid, holder.targetName, holder.rank.toLowerCase(Locale.ROOT));
            viewer.closeInventory();
            return;
        }

        if (slot == 22) {
            viewer.closeInventory();
        }
    }

    /**
     * Picking a player keeps holder.selectedRank and goes straight back to confirm with the new
     * target.
     */
    private void handleConfirmPlayerSelectClick(Player viewer, ConfirmPlayerSelectHolder holder, int slot) {
        if (slot == 45 && holder.page > 0) {
            openPlayerSelectForConfirmGui(viewer, holder.selectedRank, holder.page - 1);
            return;
        }

        if (slot == 53 && ((holder.page + 1) * PAGE_SIZE) < holder.players.size()) {
            openPlayerSelectForConfirmGui(viewer, holder.selectedRank, holder.page + 1);
            return;
        }

        if (slot == 49) {
            viewer.closeInventory();
            return;
        }

        if (slot < 0 || slot >= PAGE_SIZE) {
            return;
        }

        int index = (holder.page * PAGE_SIZE) + slot;
        if (index < 0 || index >= holder.players.size()) {
            return;
        }

        Player target = holder.players.get(index);
        openConfirmGui(viewer, target.getUniqueId(), target.getName(), holder.selectedRank);
    }

    /**
     * Picking a rank keeps the holder's target and goes straight back to confirm with the new
     * rank.
     */
    private void handleConfirmRankSelectClick(Player viewer, ConfirmRankSelectHolder holder, int slot) {
        if (slot == 45 && holder.page > 0) {
            openRankSelectForConfirmGui(viewer, holder.targetUuid, holder.targetName, holder.page - 1);
            return;
        }

        if (slot == 53 && ((holder.page + 1) * PAGE_SIZE) < holder.ranks.size()) {
            openRankSelectForConfirmGui(viewer, holder.targetUuid, holder.targetName, holder.page + 1);
            return;
        }

        if (slot == 49) {
            viewer.closeInventory();
            return;
        }

        if (slot < 0 || slot >= PAGE_SIZE) {
            return;
        }

        int index = (holder.page * PAGE_SIZE) + slot;
        if (index < 0 || index >= holder.ranks.size()) {
            return;
        }

        openConfirmGui(viewer, holder.targetUuid, holder.targetName, holder.ranks.get(index));
    }

    /**
     * Page labels are 1-based. On page index 1, Previous reads "Page 1" and Next reads "Page 3".
     * Next appears only while (page + 1) × 45 is below the total, so 45 items make one page and 46
     * make two.
     */
    private void setNav(Inventory inv, int page, int totalItems) {
        if (page > 0) {
            inv.setItem(45, namedItem(Material.ARROW, ChatColor.YELLOW + "Previous", "Page " + page));
        }
        if (((page + 1) * PAGE_SIZE) < totalItems) {
            inv.setItem(53, namedItem(Material.ARROW, ChatColor.YELLOW + "Next", "Page " + (page + 2)));
        }
        // The blank lore makes namedItem skip the lore line for the Close button.
        inv.setItem(49, namedItem(Material.BARRIER, ChatColor.RED + "Close", ""));
    }

    /**
     * When the material has no meta, the plain item is returned without a name.
     */
    private ItemStack namedItem(Material material, String name, String loreLine) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            // Blank or null lore adds no lore at all rather than an empty grey line.
            if (loreLine != null && !loreLine.isBlank()) {
                meta.setLore(List.of(ChatColor.GRAY + loreLine));
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The head shows the given player's skin. If the meta is not skull meta, it falls back to a
     * plain named head.
     */
    private ItemStack playerHeadItem(OfflinePlayer owner, String name, String loreLine) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta baseMeta = item.getItemMeta();
        if (baseMeta instanceof SkullMeta meta) {
            meta.setOwningPlayer(owner);
            meta.setDisplayName(name);
            if (loreLine != null && !loreLine.isBlank()) {
                meta.setLore(List.of(ChatColor.GRAY + loreLine));
            }
            item.setItemMeta(meta);
            return item;
        }

        return namedItem(Material.PLAYER_HEAD, name, loreLine);
    }

    /**
     * "default" is always offered even when no mapping names it. Sorting ignores case, so [Mod,
     * admin] becomes [admin, default, Mod].
     */
    private List<String> buildAutoRanks() {
        List<String> ranks = new ArrayList<>(groupRoleStore.mappedGroups());
        if (!ranks.contains("default")) {
            ranks.add("default");
        }
        ranks.sort(String::compareToIgnoreCase);
        return ranks;
    }

    /**
     * Marks this command's screens. Their holders serve only as type tags and data carriers, with
     * getInventory returning null.
     */
    private interface GuiHolder extends InventoryHolder {
        @Override
        default Inventory getInventory() {
            return null;
        }
    }

    /**
     * Keeps the page and the exact sorted player list drawn, for slot-to-player lookup.
     */
    private record PlayerSelectHolder(int page, List<Player> players) implements GuiHolder {
    }

    /**
     * Also carries the rank chosen on the confirm screen through paging.
     */
    private record ConfirmPlayerSelectHolder(String selectedRank, int page, List<Player> players)
        implements GuiHolder {
    }

    /**
     * Carries the target from confirm along with the drawn rank list.
     */
    private record ConfirmRankSelectHolder(UUID targetUuid, String targetName, int page, List<String> ranks)
        implements GuiHolder {
    }

    /**
     * Keeps the target and the drawn rank list for slot-to-rank lookup.
     */
    private record RankSelectHolder(UUID targetUuid, String targetName, int page, List<String> ranks)
        implements GuiHolder {
    }

    /**
     * Holds the full pending change that the Execute button applies.
     */
    private record ConfirmHolder(UUID targetUuid, String targetName, String rank) implements GuiHolder {
    }
}
