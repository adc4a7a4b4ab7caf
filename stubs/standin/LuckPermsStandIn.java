// Stand-in for the LuckPerms plug-in behind its real API: users' parent groups (a new user is in "default"), groups,
// inheritance nodes and events, made with java.lang.reflect.Proxy. Console lines "lp ...": see README.md.
package standin;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.node.NodeAddEvent;
import net.luckperms.api.event.node.NodeRemoveEvent;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.Bukkit;

/**
 * Builds proxies of the LuckPerms API over an in-memory map from player IDs to parent group names,
 * and registers them with LuckPermsProvider so that plugin code and the console "lp" lines share
 * that state. Each change posts node and recalculation events at once, only to subscribers of that
 * exact event class.
 */
public final class LuckPermsStandIn {
    private final PrintStream out;
    private final Set<String> groups = new ConcurrentSkipListSet<>(Set.of("default"));
    private final Map<UUID, Set<String>> parents = new ConcurrentHashMap<>();
    private final Map<Consumer<Object>, Class<?>> subscriptions = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public LuckPermsStandIn(PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        LuckPerms api = proxy(LuckPerms.class, (method, args) -> switch (method) {
            // Every UserManager call except loadUser is treated as saveUser, which here stores
            // nothing and only posts a recalculation event.
            case "getUserManager" -> proxy(UserManager.class, (call, callArgs) -> call.equals("loadUser")
                    ? CompletableFuture.completedFuture(user((UUID) callArgs[0])) : save((User) callArgs[0]));
            // Any GroupManager call returns the set of all groups, unlike LuckPerms, whose
            // getGroup returns one group or null. Each group here answers every method with its
            // name.
            case "getGroupManager" -> proxy(GroupManager.class, (call, callArgs) -> groups.stream()
                    .map(name -> proxy(Group.class, (getName, none) -> name)).collect(Collectors.toSet()));
            // The plugin argument of subscribe is ignored.
            case "getEventBus" -> proxy(EventBus.class, (call, callArgs) -> subscribe((Class<?>) callArgs[1], (Consumer<Object>) callArgs[2]));
            case "getNodeBuilderRegistry" -> proxy(NodeBuilderRegistry.class, (call, callArgs) -> builder(null));
            default -> throw new UnsupportedOperationException(method);
        });
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, api);
    }

    public void command(String[] words) {
        if (words[1].equals("creategroup")) {
            groups.add(words[2].toLowerCase(Locale.ROOT));
            out.println("[LuckPerms] Created group " + words[2]);
            return;
        }
        UUID id = Bukkit.getOfflinePlayer(words[2]).getUniqueId();
        if (words[3].equals("parent")) {
            DataMutateResult result = change(id, words[4].equals("add"), node(words[5]));
            save(user(id));
            out.println("[LuckPerms] " + words[2] + " parent " + words[4] + " " + words[5] + ": " + result);
        }
        out.println("[LuckPerms] " + words[2] + "'s parents: " + parents(id));
    }

    private Set<String> parents(UUID id) {
        return parents.computeIfAbsent(id, key -> new ConcurrentSkipListSet<>(Set.of("default")));
    }

    private User user(UUID id) {
        return proxy(User.class, (method, args) -> switch (method) {
            case "getUniqueId" -> id;
            case "getNodes" -> parents(id).stream().map(this::node).filter(((NodeType<?>) args[0])::matches).toList();
            case "data" -> proxy(NodeMap.class, (call, callArgs) -> change(id, call.equals("add"), (Node) callArgs[0]));
            default -> throw new UnsupportedOperationException(method);
        });
    }

    private DataMutateResult change(UUID id, boolean add, Node node) {
        String group = ((InheritanceNode) node).getGroupName();
        if (!(add ? parents(id).add(group) : parents(id).remove(group))) {
            return add ? DataMutateResult.FAIL_ALREADY_HAS : DataMutateResult.FAIL_LACKS;
        }
        post(add ? NodeAddEvent.class : NodeRemoveEvent.class, (method, args) -> method.equals("getNode") ? node : user(id));
        return DataMutateResult.SUCCESS;
    }

    private CompletableFuture<Void> save(User user) {
        post(UserDataRecalculateEvent.class, (method, args) -> user);
        return CompletableFuture.completedFuture(null);
    }

    private InheritanceNode.Builder builder(String group) {
        return proxy(InheritanceNode.Builder.class, (method, args) -> method.equals("group") ? builder((String) args[0]) : node(group));
    }

    private InheritanceNode node(String group) {
        String name = group.toLowerCase(Locale.ROOT);
        return proxy(InheritanceNode.class, (method, args) -> {
            if (!method.equals("getGroupName")) {
                throw new UnsupportedOperationException(method);
            }
            return name;
        });
    }

    private EventSubscription<?> subscribe(Class<?> eventType, Consumer<Object> handler) {
        subscriptions.put(handler, eventType);
        return proxy(EventSubscription.class, (method, args) -> method.equals("close")
                ? subscriptions.remove(handler) : subscriptions.containsKey(handler));
    }

    private void post(Class<?> eventType, BiFunction<String, Object[], Object> answer) {
        Object event = proxy(eventType, answer);
        subscriptions.forEach((handler, type) -> {
            if (type == eventType) {
                handler.accept(event);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> switch (method.getName()) {
            case "equals" -> self == args[0];
            case "hashCode" -> System.identityHashCode(self);
            case "toString" -> type.getSimpleName();
            default -> answer.apply(method.getName(), args);
        });
    }
}
