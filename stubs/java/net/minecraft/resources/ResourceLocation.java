// Stand-in for Minecraft's ResourceLocation: a "namespace:path" id.
package net.minecraft.resources;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** tryParse: null when the text is no valid id; no colon means the minecraft namespace. */
    public static ResourceLocation m_135820_(String text) {
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String path = text.substring(colon + 1);
        if (namespace.isEmpty()) namespace = "minecraft";
        // Minecraft also accepts an empty path such as "minecraft:"; this stub's pattern needs at
        // least one character, so it gives null.
        return namespace.matches("[a-z0-9_.-]+") && path.matches("[a-z0-9_.\\-/]+")
                ? new ResourceLocation(namespace, path) : null;
    }

    public static ResourceLocation parse(String text) {
        ResourceLocation id = m_135820_(text);
        if (id == null) throw new IllegalArgumentException("Non [a-z0-9_.-] character in location: " + text);
        return id;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return parse(namespace + ":" + path);
    }

    /** getNamespace */
    public String m_135827_() {
        return namespace;
    }

    /** getPath */
    public String m_135815_() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation id && namespace.equals(id.namespace) && path.equals(id.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    /**
     * Minecraft compares path first; this stub compares namespace first.
     */
    @Override
    public int compareTo(ResourceLocation other) {
        return toString().compareTo(other.toString());
    }
}
