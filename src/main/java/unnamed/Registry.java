package unnamed;

import java.util.Hashtable;

/**
 * Object registry (hashtable wrapper with safe null handling).
 */
public class Registry {
    private Hashtable map = new Hashtable();

    // owning context
    public BaseScreen owner = null;

    public Registry(BaseScreen owner) {
        this.owner = owner;
    }

    public final Object lookup(Object key) {
        if (key == null) {
            return null;
        }

        return map.get(key);
    }

    public final void put(Object key, Object value) { // 'value' — associated value
        if (key == null || value == null) {
            return;
        }

        map.put(key, value);
    }

    public final void remove(Object key) {
        if (key == null) {
            return;
        }

        map.remove(key);
    }

    public final void clear() {
        map.clear();
    }
}
