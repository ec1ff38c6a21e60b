// Stand-in for the Paper API's org.bukkit.map.MapCanvas: the 128 by 128 pixels a map shows.
package org.bukkit.map;

import java.awt.Color;
import java.awt.image.BufferedImage;

public class MapCanvas {
    private final BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
    private final MapView view;

    public MapCanvas(MapView view) { this.view = view; }

    public MapView getMapView() { return view; }
    /**
     * Coordinates outside 0 to 127 throw here; Paper ignores them.
     */
    public void setPixelColor(int x, int y, Color color) { image.setRGB(x, y, color.getRGB()); }
    public BufferedImage getImage() { return image; }
}
