// Stand-in for Discord's servers: the REST routes and gateway events that JDA uses for LinkingMC's bot, on loopback,
// for one guild (owned by the bot) with its roles and members. Console lines "discord ...": see README.md.
package standin;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class DiscordStandIn extends WebSocketServer {
    public static final String GUILD_ID = "1";
    private static final String BOT_ID = "2";
    private static final String APPLICATION_ID = "3";
    private static final String CHANNEL_ID = "4";

    private final PrintStream out;
    private final HttpServer http;
    private final AtomicLong nextId = new AtomicLong(1000);
    private final Map<String, String> roleNames = new ConcurrentHashMap<>();
    private final Map<String, String> memberNames = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> memberRoles = new ConcurrentHashMap<>();
    private volatile String verifyCommandId;
    private int sequence;
    private volatile WebSocket bot;

    public DiscordStandIn(PrintStream out) throws IOException {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), freePort()));
        this.out = out;
        roleNames.put(GUILD_ID, "@everyone");
        addMember(BOT_ID, "LinkingMC");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::answer);
        http.start();
        start();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v10/";
    }

    public void close() {
        http.stop(0);
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void command(String[] words) {
        String rest = String.join(" ", Arrays.copyOfRange(words, Math.min(3, words.length), words.length));
        switch (words[1]) {
            case "role" -> {
                String id = String.valueOf(nextId.incrementAndGet());
                roleNames.put(id, String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
                dispatch("GUILD_ROLE_CREATE", DataObject.empty().put("guild_id", GUILD_ID).put("role", role(id)));
                out.println("[Discord] created role " + roleNames.get(id));
            }
            case "member" -> {
                addMember(words[2], rest);
                dispatch("GUILD_MEMBER_ADD", member(words[2]).put("guild_id", GUILD_ID));
                out.println("[Discord] " + rest + " joined the guild");
            }
            case "verify" -> verify(words[2], words[3]);
            case "addrole", "removerole" -> roleNames.entrySet().stream().filter(role -> role.getValue().equals(rest)).findFirst()
                    .ifPresentOrElse(role -> setRole(words[2], role.getKey(), words[1].equals("addrole")),
                            () -> out.println("[Discord] no role named " + rest));
            case "roles" -> out.println("[Discord] " + memberNames.get(words[2]) + "'s roles: "
                    + memberRoles.get(words[2]).stream().map(roleNames::get).sorted().toList());
            default -> out.println("[Discord] unknown command " + words[1]);
        }
    }

    private void verify(String memberId, String code) {
        if (verifyCommandId == null) {
            out.println("[Discord] the bot has not registered /verify");
            return;
        }
        DataObject option = DataObject.empty().put("name", "code").put("type", 3).put("value", code);
        dispatch("INTERACTION_CREATE", DataObject.empty()
                .put("id", nextId.incrementAndGet()).put("application_id", APPLICATION_ID).put("type", 2).put("version", 1)
                .put("token", "interaction-token").put("guild_id", GUILD_ID).put("guild", DataObject.empty().put("id", GUILD_ID))
                .put("channel_id", CHANNEL_ID).put("channel", channel()).put("member", member(memberId)).put("context", "0")
                .put("authorizing_integration_owners", DataObject.empty().put("0", GUILD_ID))
                .put("data", DataObject.empty().put("id", verifyCommandId).put("name", "verify").put("type", 1)
                        .put("guild_id", GUILD_ID).put("options", DataArray.empty().add(option))));
    }

    private void addMember(String id, String name) {
        memberNames.put(id, name);
        memberRoles.put(id, ConcurrentHashMap.newKeySet());
    }

    private void setRole(String memberId, String roleId, boolean add) {
        Set<String> roles = memberRoles.get(memberId);
        if (add ? roles.add(roleId) : roles.remove(roleId)) {
            out.println("[Discord] " + memberNames.get(memberId) + (add ? " gained" : " lost") + " role " + roleNames.get(roleId));
            dispatch("GUILD_MEMBER_UPDATE", member(memberId).put("guild_id", GUILD_ID));
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String route = String.join("/", Arrays.copyOfRange(path, 3, path.length));
        Object body = null;
        int status = 200;
        if (route.equals("gateway")) {
            // Points at this server's own loopback socket, where Discord's gateway route returns
            // its public wss URL.
            body = DataObject.empty().put("url", "ws://127.0.0.1:" + getPort());
        } else if (route.equals("users/@me")) {
            body = user(BOT_ID);
        } else if (route.endsWith("/commands")) {
            DataArray commands = DataArray.fromJson(exchange.getRequestBody());
            for (DataObject command : commands.stream(DataArray::getObject).toList()) {
                // Each command only gains a fresh id and is echoed back. Discord's response also
                // fills in fields such as application_id and version.
                command.put("id", String.valueOf(nextId.incrementAndGet()));
                if (command.getString("name").equals("verify")) {
                    verifyCommandId = command.getString("id");
                }
                out.println("[Discord] the bot registered the slash command /" + command.getString("name"));
            }
            body = commands;
        } else if (route.matches("guilds/\\d+/members/\\d+/roles/\\d+")) {
            // The guild id in the path is ignored, and neither member nor role is checked. Discord
            // answers 404 for an unknown member or role, and 403 when the bot may not manage that
            // role.
            setRole(path[6], path[8], exchange.getRequestMethod().equals("PUT"));
        } else if (route.matches("interactions/\\d+/.+/callback")) {
            out.println("[Discord] the bot replied: " + DataObject.fromJson(exchange.getRequestBody()).getObject("data").getString("content"));
        } else {
            status = 404;
            body = DataObject.empty().put("code", 0).put("message", "404: Not Found");
            out.println("[Discord] no route for " + exchange.getRequestMethod() + " " + route);
        }
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 204 : status, body == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        bot = connection;
        connection.send(DataObject.empty().put("op", 10).put("d", DataObject.empty().put("heartbeat_interval", 41250)).toString());
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        int op = DataObject.fromJson(message).getInt("op");
        if (op == 1) {
            connection.send(DataObject.empty().put("op", 11).toString());
        } else if (op == 2) {
            DataObject guild = DataObject.empty().put("id", GUILD_ID).put("unavailable", true);
            dispatch("READY", DataObject.empty().put("v", 10).put("user", user(BOT_ID)).put("session_id", "stand-in")
                    .put("application", DataObject.empty().put("id", APPLICATION_ID).put("flags", 0))
                    .put("private_channels", DataArray.empty()).put("guilds", DataArray.empty().add(guild)));
            DataArray roles = DataArray.empty();
            roleNames.keySet().forEach(id -> roles.add(role(id)));
            DataArray members = DataArray.empty();
            memberNames.keySet().forEach(id -> members.add(member(id)));
            dispatch("GUILD_CREATE", guild.put("unavailable", false).put("name", "LinkingMC stand-in").put("owner_id", BOT_ID).put("afk_timeout", 60)
                    .put("roles", roles).put("members", members).put("member_count", members.length())
                    .put("channels", DataArray.empty().add(channel())).put("threads", DataArray.empty())
                    .put("guild_scheduled_events", DataArray.empty()).put("emojis", DataArray.empty()).put("voice_states", DataArray.empty()));
        }
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket connection, Exception exception) {
        exception.printStackTrace(out);
    }

    @Override
    public void onStart() {
    }

    private synchronized void dispatch(String type, DataObject data) {
        WebSocket connection = bot;
        if (connection != null && connection.isOpen()) {
            connection.send(DataObject.empty().put("op", 0).put("t", type).put("s", ++sequence).put("d", data).toString());
        }
    }

    private DataObject user(String id) {
        return DataObject.empty().put("id", id).put("username", memberNames.get(id)).put("discriminator", "0").put("bot", id.equals(BOT_ID));
    }

    private DataObject member(String id) {
        return DataObject.empty().put("user", user(id)).put("roles", DataArray.fromCollection(memberRoles.get(id)));
    }

    private DataObject role(String id) {
        return DataObject.empty().put("id", id).put("name", roleNames.get(id)).put("color", 0).put("position", id.equals(GUILD_ID) ? 0 : Long.parseLong(id) - 1000)
                .put("permissions", "0").put("managed", false).put("hoist", false).put("mentionable", false);
    }

    private DataObject channel() {
        return DataObject.empty().put("id", CHANNEL_ID).put("type", 0).put("name", "general").put("position", 0)
                .put("permission_overwrites", DataArray.empty());
    }
}
