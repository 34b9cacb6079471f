package se.garnevex.intellij;

import com.intellij.openapi.util.Key;

/**
 * Key that equals every key of the same class name and key name, whichever class loader defined
 * its class, so that plugins loaded by separate class loaders read the same user data.
 */
public class CrossClassLoaderKey extends Key {

    /**
     * The key name goes to Key, and equals and hashCode read it back through toString.
     */
    public CrossClassLoaderKey(final String name) {
        super(name);
    }

    public boolean equals(final Object o) {
        // Each loader's copy of this class is a different Class object, so the class names are
        // compared instead.
        return o instanceof Key && o.getClass().getName().equals(getClass().getName())
               && o.toString().equals(toString());
    }

    public int hashCode() {
        // Uses the same two strings that equals compares, so equal keys from different loaders
        // hash alike.
        return getClass().getName().hashCode() * 31 + toString().hashCode();
    }
}
