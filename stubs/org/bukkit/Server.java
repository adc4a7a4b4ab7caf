// Stand-in for a Minecraft server, run as a console program: loads LinkingMC from plugin.yml with the LuckPerms
// stand-in (and, given the argument "discord", the Discord stand-in) and runs the console lines of README.md.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import standin.DiscordStandIn;
import standin.LuckPermsStandIn;

public final class Server {
    private final File folder;
    private final PrintStream out;
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
    private final BukkitScheduler scheduler;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new TreeMap<>();
    private final CommandSender console = new CommandSender();
    private File pluginDataFolder;
    private LuckPermsStandIn luckPerms;
    private DiscordStandIn discord;
    private JavaPlugin plugin;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.scheduler = new BukkitScheduler(mainThread, out);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("run"), System.out);
        server.start(Arrays.asList(args).contains("discord"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.command(line);
        }
        server.command("stop");
        System.exit(0);
    }

    @SuppressWarnings("unchecked")
    public void start(boolean withDiscord) throws Exception {
        Bukkit.setServer(this);
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        pluginDataFolder = new File(folder, "plugins/" + description.get("name"));
        ((Map<String, Object>) description.get("commands")).keySet().forEach(name -> commands.put(name, new PluginCommand(name)));
        luckPerms = new LuckPermsStandIn(out);
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        if (withDiscord) {
            discord = new DiscordStandIn(out);
            plugin.saveDefaultConfig();
            YamlConfiguration config = plugin.getConfig();
            config.set("discord.api-url", discord.apiUrl());
            config.set("discord.bot-token", "stand-in-token");
            config.set("discord.guild-id", DiscordStandIn.GUILD_ID);
            config.save(new File(pluginDataFolder, "config.yml"));
        }
        mainThread.submit(plugin::onEnable).get();
        log("Enabled " + description.get("name") + " " + description.get("version"));
    }

    public void command(String line) {
        try {
            mainThread.submit(() -> handle(line.stripLeading())).get();
        } catch (ExecutionException e) {
            e.getCause().printStackTrace(out);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void handle(String line) {
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "" -> { }
            case "join" -> {
                players.putIfAbsent(words[1].toLowerCase(Locale.ROOT), new Player(words[1]));
                log(words[1] + " joined the game");
            }
            case "op" -> {
                player(words[1]).setOp(true);
                log("Made " + words[1] + " a server operator");
            }
            case "tab" -> tab(line.substring(4).split(" ", -1));
            case "lp" -> luckPerms.command(words);
            case "discord" -> discord.command(words);
            case "stop" -> stop();
            default -> {
                if (words[0].startsWith("/")) {
                    runCommand(console, words, 0);
                } else if (words.length == 3 && words[1].equals("click")) {
                    click(player(words[0]), Integer.parseInt(words[2]));
                } else {
                    runCommand(player(words[0]), words, 1);
                }
            }
        }
    }

    private void runCommand(CommandSender sender, String[] words, int at) {
        PluginCommand command = getPluginCommand(words[at].substring(1));
        // The executor's boolean result is dropped, and no permission is tested first. Bukkit
        // checks the command's permission and sends the plugin.yml usage message when the executor
        // returns false.
        command.getExecutor().onCommand(sender, command, command.getName(), Arrays.copyOfRange(words, at + 1, words.length));
    }

    private void click(Player player, int slot) {
        if (player.getOpenInventory() == null) {
            log(player.getName() + " has no chest open");
        } else {
            pluginManager.callEvent(new InventoryClickEvent(player.getOpenInventory(), slot));
        }
    }

    private void tab(String[] words) {
        int at = words[0].startsWith("/") ? 0 : 1;
        CommandSender sender = at == 0 ? console : player(words[0]);
        PluginCommand command = getPluginCommand(words[at].substring(1));
        String[] args = Arrays.copyOfRange(words, at + 1, words.length);
        // With no tab completer, or a null result, this logs an empty list or null. Bukkit falls
        // back to the executor when it is a TabCompleter, and otherwise to online player names.
        log(String.valueOf(command.getTabCompleter() == null ? List.of() : command.getTabCompleter().onTabComplete(sender, command, command.getName(), args)));
    }

    private void stop() {
        pluginManager.disablePlugin(plugin);
        if (discord != null) {
            discord.close();
        }
        scheduler.shutdown();
        mainThread.shutdown();
        log("Server stopped");
    }

    private Player player(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    public synchronized void log(String line) {
        out.println(line);
    }

    public File getPluginDataFolder() {
        return pluginDataFolder;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        // A name that is not online gives a fresh Player object here. Bukkit returns an
        // OfflinePlayer that is not a Player.
        return player != null ? player : new Player(name);
    }

    public OfflinePlayer getOfflinePlayer(UUID uniqueId) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(uniqueId)).findFirst()
                .map(OfflinePlayer.class::cast).orElse(new UnknownPlayer(uniqueId, null));
    }

    private record UnknownPlayer(UUID getUniqueId, String getName) implements OfflinePlayer {
    }
}
