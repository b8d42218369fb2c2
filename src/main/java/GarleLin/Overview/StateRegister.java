package GarleLin.Overview;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's current state values, as key/value pairs in named groups, shown by the overview
 * screen. Each value that changes is also kept as a StateChange. Callers hold CLock.
 */
public class StateRegister {
    public static StateRegister instance = new StateRegister();

    /** At most this many changes are kept; the oldest go first. */
    static final int MAX_CHANGES = 1000;

    final Map<String, Map<String, String>> groups = new LinkedHashMap<>();
    final List<StateView.StateChange> changes = new ArrayList<>();

    private StateRegister() {
    }

    public void Set(String group, String key, String value) {
        Map<String, String> keyValues = groups.get(group);
        if (keyValues == null) {
            // A LinkedHashMap keeps keys in the order they were first set, which is the order
            // StateView returns.
            keyValues = new LinkedHashMap<>();
            groups.put(group, keyValues);
        }
        // containsKey is needed because get returns null for a missing key. Without it, a first
        // value of null would compare equal and be dropped. A repeated value adds no change.
        if (keyValues.containsKey(key) && equal(keyValues.get(key), value)) {
            return;
        }
        keyValues.put(key, value);
        // Removing the oldest first keeps the list at MAX_CHANGES. Removing index 0 shifts every
        // later entry.
        if (changes.size() == MAX_CHANGES) {
            changes.remove(0);
        }
        changes.add(new StateView.StateChange(group, key, value, new Date()));
    }

    public void Set(String group, String key, int value) {
        Set(group, key, Integer.toString(value));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
