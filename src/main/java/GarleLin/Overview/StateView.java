/*
 * Builds snapshots of the StateRegister's package-visible groups and change list for display.
 * GetGroups turns each group's map into a Group of KeyValue arrays, and GetLastChanges copies a
 * tail of the change list. Group, KeyValue and StateChange have only final fields and
 * package-private constructors, so code outside this package can read them but not create them.
 */
package GarleLin.Overview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Read side of the StateRegister: copies of its groups and of its latest changes. Callers hold
 * CLock.
 */
public class StateView {
    public static StateView instance = new StateView();

    private StateView() {
    }

    /**
     * The groups in the order they were first set; empty, never null, before any value is set.
     */
    public Group[] GetGroups() {
        Map<String, Map<String, String>> groups = StateRegister.instance.groups;
        // Sizing from groups.size() and filling in LinkedHashMap iteration order keeps groups, and
        // the keys within each group, in first-set order.
        Group[] result = new Group[groups.size()];
        int i = 0;
        for (Map.Entry<String, Map<String, String>> group : groups.entrySet()) {
            KeyValue[] keyValues = new KeyValue[group.getValue().size()];
            int k = 0;
            for (Map.Entry<String, String> keyValue : group.getValue().entrySet()) {
                keyValues[k++] = new KeyValue(keyValue.getKey(), keyValue.getValue());
            }
            result[i++] = new Group(group.getKey(), keyValues);
        }
        return result;
    }

    /**
     * The last count changes, oldest first.
     */
    public List<StateChange> GetLastChanges(int count) {
        List<StateChange> changes = StateRegister.instance.changes;
        // Example: with 1000 changes and count 10, indices 990 to 999 are copied. A count above
        // the size copies all, zero copies none, and a negative count puts the start past the end
        // so subList throws. The copy matters because StateRegister.Set removes index 0 once full,
        // which would invalidate a returned subList view.
        return new ArrayList<>(changes.subList(Math.max(0, changes.size() - count), changes.size()));
    }

    public static class Group {
        public final String name;
        public final KeyValue[] keyValues;

        Group(String name, KeyValue[] keyValues) {
            this.name = name;
            this.keyValues = keyValues;
        }
    }

    public static class KeyValue {
        public final String key;
        public final String value;

        KeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public static class StateChange {
        public final String groupName;
        public final String key;
        public final String value;
        public final Date pointOfTime;

        StateChange(String groupName, String key, String value, Date pointOfTime) {
            this.groupName = groupName;
            this.key = key;
            this.value = value;
            this.pointOfTime = pointOfTime;
        }
    }
}
