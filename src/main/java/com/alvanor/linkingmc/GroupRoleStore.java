/*
 * Keeps a mapping from group names to Discord role names in group-roles.yml under the plugin's
 * data folder, held in memory as a map sorted and keyed by lower-cased group name. load must run
 * first: it refills the map from the file's groups section, or writes the empty map to a new file
 * when none exists. The lookup and change methods then work on the map, and each change that
 * alters it rewrites the whole file. Every public method synchronizes on the store, so callers on
 * different threads see whole updates.
 */
package com.alvanor.linkingmc;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.bukkit.configuration.file.YamlConfiguration;

public final class GroupRoleStore {
    private final LinkingMcPlugin plugin;
    private final File file;
    private final Map<String, String> groupToRole = new TreeMap<>();

    public GroupRoleStore(LinkingMcPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "group-roles.yml");
    }

    public synchronized void load() {
        groupToRole.clear();

        if (!file.exists()) {
            save();
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        if (!config.isConfigurationSection("groups")) {
            return;
        }

        for (String group : config.getConfigurationSection("groups").getKeys(false)) {
            String roleName = config.getString("groups." + group);
            // Blank role names are skipped. Keys are lower-cased so lookups ignore case, which
            // means two keys differing only in case collapse into one entry, and the one read
            // later wins.
            if (roleName != null && !roleName.isBlank()) {
                groupToRole.put(group.toLowerCase(Locale.ROOT), roleName);
            }
        }
    }

    public synchronized Set<String> mappedGroups() {
        return new TreeSet<>(groupToRole.keySet());
    }

    public synchronized Optional<String> roleForGroup(String group) {
        return Optional.ofNullable(groupToRole.get(group.toLowerCase(Locale.ROOT)));
    }

    public synchronized void setRole(String group, String roleName) {
        groupToRole.put(group.toLowerCase(Locale.ROOT), roleName);
        save();
    }

    public synchronized boolean removeGroup(String group) {
        boolean removed = groupToRole.remove(group.toLowerCase(Locale.ROOT)) != null;
        if (removed) {
            save();
        }
        return removed;
    }

    private synchronized void save() {
        YamlConfiguration config = new YamlConfiguration();
        for (Map.Entry<String, String> entry : groupToRole.entrySet()) {
            config.set("groups." + entry.getKey(), entry.getValue());
        }
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save group-roles.yml: " + e.getMessage());
        }
    }
}
