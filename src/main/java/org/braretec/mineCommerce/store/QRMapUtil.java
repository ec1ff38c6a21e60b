package org.braretec.mineCommerce.store;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.braretec.mineCommerce.MineCommerce;

/**
 * Builds a filled map that shows a QR code of a URL, so Bedrock players can open the store on a
 * phone.
 */
public final class QRMapUtil {
    private QRMapUtil() {}

    /** Null when the code or the map cannot be made; the reason is logged. */
    public static ItemStack createQrMap(MineCommerce plugin, String url, String label) {
        try {
            // The code fills the whole 128x128 map canvas; a 2-module margin keeps it scannable.
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 128, 128, Map.of(EncodeHintType.MARGIN, 2));
            // Throws when no world is loaded; the catch below turns that into null.
            MapView view = Bukkit.createMap(Bukkit.getWorlds().get(0));
            // Drop the default terrain renderer so only the code is drawn.
            for (MapRenderer r : new ArrayList<>(view.getRenderers())) {
                view.removeRenderer(r);
            }
            view.addRenderer(new QrRenderer(matrix));
            ItemStack item = new ItemStack(Material.FILLED_MAP);
            MapMeta meta = (MapMeta) item.getItemMeta();
            meta.setMapView(view);
            meta.setDisplayName(label);
            item.setItemMeta(meta);
            return item;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to create QR map: " + e.getMessage());
            return null;
        }
    }

    /** The canvas keeps its pixels, so the code is drawn on the first render only. */
    private static final class QrRenderer extends MapRenderer {
        private final BitMatrix matrix;
        /**
         * A renderer built with the default constructor is not contextual, so the one canvas is
         * shared by every player and one draw serves them all.
         */
        private boolean drawn;

        QrRenderer(BitMatrix matrix) {
            this.matrix = matrix;
        }

        @Override
        public void render(MapView map, MapCanvas canvas, Player player) {
            if (drawn) return;
            for (int x = 0; x < 128; x++) {
                for (int y = 0; y < 128; y++) {
                    // A set module is dark; the map picks the nearest palette colour for each
                    // Color.
                    canvas.setPixelColor(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            drawn = true;
        }
    }
}
