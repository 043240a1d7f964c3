// Stand-in for the host's Identifier: a namespace and a path, written from the mod's calls.
package net.minecraft.resources;

public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        if (!isValid(namespace, "abcdefghijklmnopqrstuvwxyz0123456789_-.")
                || !isValid(path, "abcdefghijklmnopqrstuvwxyz0123456789_-./")) {
            // Bad characters raise IllegalArgumentException here, while the real class throws its
            // own exception type; tryParse catches only IllegalArgumentException.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    private static boolean isValid(String s, String allowed) {
        for (int i = 0; i < s.length(); i++) {
            if (allowed.indexOf(s.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier(DEFAULT_NAMESPACE, path);
    }

    public static Identifier parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? withDefaultNamespace(id)
                : new Identifier(colon == 0 ? DEFAULT_NAMESPACE : id.substring(0, colon), id.substring(colon + 1));
    }

    public static Identifier tryParse(String id) {
        try {
            return parse(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(Identifier other) {
        int c = path.compareTo(other.path);
        return c != 0 ? c : namespace.compareTo(other.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
