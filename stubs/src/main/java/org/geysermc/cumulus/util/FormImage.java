// Stand-in for the Cumulus FormImage: a button's image, by URL or resource path.
package org.geysermc.cumulus.util;

public record FormImage(Type type, String data) {
    public enum Type { URL, PATH }

    public static FormImage of(Type type, String data) { return new FormImage(type, data); }
}
