// Stand-in for the Paper API's org.bukkit.inventory.meta.MapMeta: a filled map's view.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public class MapMeta extends ItemMeta {
    private MapView view;

    public void setMapView(MapView view) { this.view = view; }
    public MapView getMapView() { return view; }
    public boolean hasMapView() { return view != null; }

    @Override
    public MapMeta clone() { return (MapMeta) super.clone(); }

    @Override
    public String toString() {
        String s = super.toString();
        return view == null ? s : (s.isEmpty() ? "" : s + ", ") + "map=#" + view.getId();
    }
}
