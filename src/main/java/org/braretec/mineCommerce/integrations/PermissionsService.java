package org.braretec.mineCommerce.integrations;

import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.data.TemporaryNodeMergeStrategy;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Grants and removes LuckPerms groups as inheritance nodes. LuckPerms is looked up at each call,
 * like the economy, and users are loaded by UUID so offline players work too.
 */
public class PermissionsService {
    private final Logger logger;

    public PermissionsService(Logger logger) {
        this.logger = logger;
    }

    public boolean isAvailable() {
        // Checking the plugin first short-circuits the lookup, so LuckPerms classes are not
        // touched when it is absent.
        return Bukkit.getPluginManager().getPlugin("LuckPerms") != null && luckPerms() != null;
    }

    /** A durationDays of 0 or less gives the group without expiry; days of a group still held for a time are added to its time left. */
    public boolean addGroup(UUID uuid, String group, int durationDays) {
        LuckPerms lp = luckPerms();
        if (lp == null) return false;
        try {
            InheritanceNode.Builder builder = InheritanceNode.builder(group);
            // For example, 30 gives an expiry 30 days out. With the merge strategy below, those 30
            // days are added to a temporary group the player already holds.
            if (durationDays > 0) builder.expiry(Duration.ofDays(durationDays));
            // join() blocks the calling thread until the user is loaded, which may mean reading
            // storage for an offline player.
            User user = lp.getUserManager().loadUser(uuid).join();
            // The user is saved even when the add reports no change.
            boolean changed = user.data().add(builder.build(), TemporaryNodeMergeStrategy.ADD_NEW_DURATION_TO_EXISTING)
                    .getResult().wasSuccessful();
            lp.getUserManager().saveUser(user);
            return changed;
        } catch (Exception e) {
            logger.warning("LuckPerms add group " + group + " failed: " + e.getMessage());
            return false;
        }
    }

    /** Removes every inheritance node of the group, temporary or not. */
    public boolean removeGroup(UUID uuid, String group) {
        LuckPerms lp = luckPerms();
        if (lp == null) return false;
        try {
            User user = lp.getUserManager().loadUser(uuid).join();
            boolean changed = false;
            // A copy, since removing while iterating a live view would fail.
            for (InheritanceNode node : new ArrayList<>(user.getNodes(NodeType.INHERITANCE))) {
                // LuckPerms keeps group names lower-case.
                if (node.getGroupName().equalsIgnoreCase(group)) {
                    // The |= keeps the result true once any node has been removed.
                    changed |= user.data().remove(node).wasSuccessful();
                }
            }
            lp.getUserManager().saveUser(user);
            // False when the player held no node of that group.
            return changed;
        } catch (Exception e) {
            logger.warning("LuckPerms remove group " + group + " failed: " + e.getMessage());
            return false;
        }
    }

    private LuckPerms luckPerms() {
        try {
            RegisteredServiceProvider<LuckPerms> rsp = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
            return rsp == null ? null : rsp.getProvider();
        } catch (NoClassDefFoundError e) {
            // LuckPerms is not installed, so its API classes are missing.
            return null;
        }
    }
}
