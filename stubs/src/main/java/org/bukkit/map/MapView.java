// Stand-in for the Paper API's org.bukkit.map.MapView: a map's id and its renderers.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;

public class MapView {
    private final int id;
    private final List<MapRenderer> renderers = new ArrayList<>();

    public MapView(int id) { this.id = id; }

    public int getId() { return id; }
    public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }
    /**
     * Adds a repeat again; Paper ignores a renderer already present.
     */
    public void addRenderer(MapRenderer renderer) { renderers.add(renderer); }
    public boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }
}
