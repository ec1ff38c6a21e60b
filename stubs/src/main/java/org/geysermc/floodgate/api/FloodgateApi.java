// Stand-in for the Floodgate API: which connected players are Bedrock players. The stand-in server's
// "floodgate" plug-in sets the instance and adds a player at `join <name> bedrock`.
package org.geysermc.floodgate.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.geysermc.floodgate.api.player.FloodgatePlayer;

public class FloodgateApi {
    private static FloodgateApi instance;
    private final Map<UUID, FloodgatePlayer> players = new ConcurrentHashMap<>();

    public static FloodgateApi getInstance() { return instance; }
    public static void setInstance(FloodgateApi api) { instance = api; }

    public boolean isFloodgatePlayer(UUID uuid) { return players.containsKey(uuid); }
    public FloodgatePlayer getPlayer(UUID uuid) { return players.get(uuid); }
    public void addPlayer(FloodgatePlayer player) { players.put(player.getCorrectUniqueId(), player); }
    public void removePlayer(UUID uuid) { players.remove(uuid); }
}
