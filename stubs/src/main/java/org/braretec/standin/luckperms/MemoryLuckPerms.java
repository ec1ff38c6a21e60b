// Stand-in for the LuckPerms plug-in: a memory-only implementation of the LuckPerms API (net.luckperms:api 5.4),
// covering just what our plug-in calls: users (load/get/save), their node data, and temporary group (inheritance) nodes.
// Interfaces are java.lang.reflect.Proxy objects; any other abstract member throws UnsupportedOperationException.
package org.braretec.standin.luckperms;

import java.lang.reflect.*;
import java.time.*;
import java.time.temporal.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.*;
import net.luckperms.api.model.user.*;
import net.luckperms.api.node.*;
import net.luckperms.api.node.types.InheritanceNode;

public final class MemoryLuckPerms {
    private final Map<UUID, Holder> users = new ConcurrentHashMap<>();
    private final LuckPerms api;

    public MemoryLuckPerms() {
        UserManager um = proxy(UserManager.class, (p, m, a) -> switch (m) {
            case "loadUser" -> CompletableFuture.completedFuture(load((UUID) a[0], a.length > 1 ? (String) a[1] : null).user);
            case "getUser" -> a[0] instanceof UUID u && users.get(u) != null ? users.get(u).user : null;
            // Completes at once without storing anything, unlike LuckPerms, whose saveUser writes
            // the user's data to its storage backend.
            case "saveUser" -> CompletableFuture.completedFuture(null);
            default -> NO;
        });
        NodeBuilderRegistry reg = proxy(NodeBuilderRegistry.class,
                (p, m, a) -> m.equals("forInheritance") ? builder() : NO);
        api = proxy(LuckPerms.class, (p, m, a) -> switch (m) {
            case "getUserManager" -> um;
            case "getNodeBuilderRegistry" -> reg;
            default -> NO;
        });
    }

    /** Registers this stand-in with LuckPermsProvider, as the real plug-in does on enable, and returns its API. */
    public LuckPerms register() {
        try {
            Method r = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            r.setAccessible(true);
            r.invoke(null, api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot register with LuckPermsProvider", e);
        }
        return api;
    }

    /** One line for the console, e.g. "vip (expires 2026-12-20T10:00:00Z), donor", or "none". */
    public String groups(UUID uuid) {
        Holder h = users.get(uuid);
        if (h == null) return "none";
        String s = h.nodes().stream().filter(NodeType.INHERITANCE::matches).map(NodeType.INHERITANCE::cast)
                .map(n -> n.getGroupName() + (n.hasExpiry() ? " (expires " + n.getExpiry() + ")" : ""))
                .collect(Collectors.joining(", "));
        return s.isEmpty() ? "none" : s;
    }

    private Holder load(UUID uuid, String name) {
        Holder h = users.computeIfAbsent(uuid, u -> new Holder(u, name));
        if (name != null) h.name = name;
        return h;
    }

    /** A user's nodes. add/remove match on key and temporary-or-not, ignoring the expiry time. */
    private static final class Holder {
        volatile String name;
        final Set<Node> data = new LinkedHashSet<>();
        final User user;

        Holder(UUID uuid, String name) {
            this.name = name;
            NodeMap map = proxy(NodeMap.class, (p, m, a) -> switch (m + a.length) {
                case "toCollection0" -> nodes();
                case "add1" -> change((Node) a[0], true);
                case "add2" -> add((Node) a[0], (TemporaryNodeMergeStrategy) a[1]);
                case "remove1" -> change((Node) a[0], false);
                default -> NO;
            });
            user = proxy(User.class, (p, m, a) -> switch (m + a.length) {
                case "getUniqueId0" -> uuid;
                case "getUsername0" -> this.name;
                case "getPrimaryGroup0" -> "default";
                case "data0" -> map;
                case "getNodes0" -> nodes();
                case "toString0" -> "User(" + uuid + ")";
                default -> NO;
            });
        }

        List<Node> nodes() {
            synchronized (data) {
                data.removeIf(Node::hasExpired);
                return new ArrayList<>(data);
            }
        }

        DataMutateResult change(Node n, boolean add) {
            synchronized (data) {
                data.removeIf(Node::hasExpired);
                if (add) {
                    if (data.stream().anyMatch(o -> same(o, n))) return DataMutateResult.FAIL_ALREADY_HAS;
                    if (n.hasExpired()) return DataMutateResult.FAIL;
                    data.add(n);
                    return DataMutateResult.SUCCESS;
                }
                return data.removeIf(o -> same(o, n)) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS;
            }
        }

        /** With ADD_NEW_DURATION_TO_EXISTING, a temporary node already held for a time gets the new node's duration added to its expiry. */
        DataMutateResult.WithMergedNode add(Node n, TemporaryNodeMergeStrategy strategy) {
            synchronized (data) {
                data.removeIf(Node::hasExpired);
                // Only ADD_NEW_DURATION_TO_EXISTING merges here. With
                // REPLACE_EXISTING_IF_DURATION_LONGER, a held temporary node makes the add fail
                // with FAIL_ALREADY_HAS, whereas LuckPerms replaces the held node when the new
                // expiry is later.
                Node old = !n.hasExpiry() || strategy != TemporaryNodeMergeStrategy.ADD_NEW_DURATION_TO_EXISTING ? null
                        : data.stream().filter(o -> same(o, n)).findFirst().orElse(null);
                if (old == null) return new Merged(change(n, true), n);
                Duration added = Duration.between(Instant.now().truncatedTo(ChronoUnit.SECONDS), n.getExpiry());
                Node merged = node(new Inh(((InheritanceNode) old).getGroupName(), old.getExpiry().plus(added)));
                data.remove(old);
                data.add(merged);
                return new Merged(DataMutateResult.SUCCESS, merged);
            }
        }

        static boolean same(Node a, Node b) { return a.getKey().equals(b.getKey()) && a.hasExpiry() == b.hasExpiry(); }
    }

    private record Merged(DataMutateResult getResult, Node getMergedNode) implements DataMutateResult.WithMergedNode {}

    /** An inheritance node: lower-cased group name, expiry in whole seconds (or null). */
    private record Inh(String group, Instant expiry) {
        boolean expired() { return expiry != null && !expiry.isAfter(Instant.now()); }
    }

    private static InheritanceNode node(Inh g) {
        return proxy(InheritanceNode.class, (p, m, a) -> switch (m + a.length) {
            case "getGroupName0" -> g.group;
            case "getKey0" -> "group." + g.group;
            case "getType0" -> NodeType.INHERITANCE;
            case "getValue0" -> true;
            case "hasExpiry0" -> g.expiry != null;
            case "getExpiry0" -> g.expiry;
            case "hasExpired0" -> g.expired();
            case "equals1" -> a[0] instanceof Node o && Proxy.isProxyClass(o.getClass())
                    && Proxy.getInvocationHandler(o) instanceof Handler h && g.equals(h.tag);
            case "hashCode0" -> g.hashCode();
            case "toString0" -> "InheritanceNode(group." + g.group + (g.expiry != null ? ", expires " + g.expiry : "") + ")";
            default -> NO;
        }, g);
    }

    private static InheritanceNode.Builder builder() {
        Object[] s = new Object[2]; // group, expiry
        return proxy(InheritanceNode.Builder.class, (p, m, a) -> {
            switch (m + a.length) {
                case "group1" -> s[0] = ((String) a[0]).toLowerCase(Locale.ROOT);
                case "clearExpiry0" -> s[1] = null;
                case "expiry1" -> s[1] = (a[0] instanceof Long l ? Instant.ofEpochSecond(l) // unix seconds
                        : a[0] instanceof TemporalAmount t ? Instant.now().plus(t)
                        : Instant.from((TemporalAccessor) a[0])).truncatedTo(ChronoUnit.SECONDS);
                case "build0" -> {
                    if (s[0] == null) throw new IllegalStateException("no group set");
                    return node(new Inh((String) s[0], (Instant) s[1]));
                }
                default -> { return NO; }
            }
            return p;
        });
    }

    // ---- proxy plumbing ----
    private static final Object NO = new Object();
    private static final Object[] NONE = {};

    private interface Impl { Object call(Object proxy, String method, Object[] args) throws Throwable; }

    private record Handler(Class<?> type, Impl impl, Object tag) implements InvocationHandler {
        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
            Object[] args = a == null ? NONE : a;
            Object r = impl.call(p, m.getName(), args);
            if (r != NO) return r;
            if (m.isDefault()) return InvocationHandler.invokeDefault(p, m, a);
            return switch (m.getName() + args.length) {
                case "equals1" -> p == a[0];
                case "hashCode0" -> System.identityHashCode(p);
                case "toString0" -> type.getSimpleName() + "(stand-in)";
                default -> throw new UnsupportedOperationException("LuckPerms stand-in does not implement " + m);
            };
        }
    }

    private static <T> T proxy(Class<T> type, Impl impl) { return proxy(type, impl, null); }

    private static <T> T proxy(Class<T> type, Impl impl, Object tag) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new Handler(type, impl, tag)));
    }
}
