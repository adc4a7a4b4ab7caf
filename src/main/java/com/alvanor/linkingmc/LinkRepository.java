/*
 * Stores one-to-one links between Minecraft UUIDs and Discord IDs in `links.yml` in the plugin
 * data folder. Two in-memory maps mirror each other for lookups in both directions. Every public
 * method is synchronized. Each change that removes or adds a link rewrites the whole file through
 * `save`. `load` must run before lookups, because the maps start empty.
 */
package com.alvanor.linkingmc;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

public final class LinkRepository {
    private final LinkingMcPlugin plugin;
    private final File file;
    /**
     * Invariant kept by `link` and the unlink methods: a UUID maps to a Discord ID here exactly
     * when that ID maps back to the UUID in `discordToMc`.
     */
    private final Map<UUID, String> mcToDiscord = new HashMap<>();
    private final Map<String, UUID> discordToMc = new HashMap<>();

    public LinkRepository(LinkingMcPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "links.yml");
    }

    public synchronized void load() {
        mcToDiscord.clear();
        discordToMc.clear();

        // If the data folder is missing and cannot be created, the maps stay empty and nothing is
        // written.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data folder.");
            return;
        }

        if (!file.exists()) {
            // A missing file is created with no entries, since both maps were just cleared.
            save();
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        if (!config.isConfigurationSection("links")) {
            return;
        }

        for (String key : config.getConfigurationSection("links").getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                String discordId = config.getString("links." + key);
                // Entries with a null or blank Discord ID are skipped; keys that are not valid
                // UUIDs are logged and skipped.
                if (discordId == null || discordId.isBlank()) {
                    continue;
                }
                mcToDiscord.put(uuid, discordId);
                discordToMc.put(discordId, uuid);
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Skipping invalid UUID in links file: " + key);
            }
        }
    }

    public synchronized void link(UUID uuid, String discordId) {
        // Any previous link on either side is removed first. For example, if A is linked to D1 and
        // B to D2, then `link(A, D2)` drops A–D1 and B–D2 before adding A–D2. This may save up to
        // three times.
        unlinkMinecraft(uuid);
        unlinkDiscord(discordId);
        mcToDiscord.put(uuid, discordId);
        discordToMc.put(discordId, uuid);
        save();
    }

    public synchronized void unlinkMinecraft(UUID uuid) {
        String discordId = mcToDiscord.remove(uuid);
        // The file is saved only when a link was actually removed.
        if (discordId != null) {
            discordToMc.remove(discordId);
            save();
        }
    }

    public synchronized void unlinkDiscord(String discordId) {
        UUID uuid = discordToMc.remove(discordId);
        if (uuid != null) {
            mcToDiscord.remove(uuid);
            save();
        }
    }

    public synchronized Optional<String> getDiscordId(UUID uuid) {
        return Optional.ofNullable(mcToDiscord.get(uuid));
    }

    public synchronized Optional<UUID> getMinecraftUuid(String discordId) {
        return Optional.ofNullable(discordToMc.get(discordId));
    }

    public synchronized Set<UUID> getAllMinecraftUuids() {
        // An immutable copy is returned, so callers cannot change the map or see later changes.
        return Set.copyOf(mcToDiscord.keySet());
    }

    private synchronized void save() {
        // A fresh config is built each time, so the file holds exactly the current `links.<uuid>:
        // <discordId>` entries.
        YamlConfiguration config = new YamlConfiguration();
        for (Map.Entry<UUID, String> entry : mcToDiscord.entrySet()) {
            config.set("links." + entry.getKey(), entry.getValue());
        }
        try {
            config.save(file);
        } catch (IOException e) {
            // A failed write is only logged; the in-memory maps keep the change.
            plugin.getLogger().severe("Failed to save links.yml: " + e.getMessage());
        }
    }
}
