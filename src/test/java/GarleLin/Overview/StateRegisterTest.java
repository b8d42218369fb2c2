/*
 * Checks StateRegister through its read side, StateView. A value set under a group and key shows
 * up as a string in that group's entries. The change log gets an entry only when a value actually
 * changes, and it keeps at most MAX_CHANGES of the newest entries. Both tests write to the same
 * singletons.
 */
package GarleLin.Overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;

import org.junit.Test;

public class StateRegisterTest {
    /**
     * Returns null when no group has the name, and the assertNotNull below turns that into a clear
     * failure.
     */
    private static StateView.Group group(String name) {
        for (StateView.Group group : StateView.instance.GetGroups()) {
            if (group.name.equals(name)) {
                return group;
            }
        }
        return null;
    }

    @Test
    public void valuesAreShownPerGroupAndOnlyRealChangesAreLogged() {
        StateRegister.instance.Set("GSM", "Strength", 3);
        StateRegister.instance.Set("GSM", "NetworkType", "LTE");
        // Same value again: it must not be logged, so the three newest changes are 3, LTE and 4
        // rather than LTE, 3 and 4.
        StateRegister.instance.Set("GSM", "Strength", 3);
        StateRegister.instance.Set("GSM", "Strength", 4);

        StateView.Group gsm = group("GSM");
        assertNotNull(gsm);
        // Updating Strength keeps its slot, so it stays first with the newer value and the group
        // still holds two entries.
        assertEquals(2, gsm.keyValues.length);
        assertEquals("Strength", gsm.keyValues[0].key);
        assertEquals("4", gsm.keyValues[0].value);
        assertEquals("LTE", gsm.keyValues[1].value);

        List<StateView.StateChange> changes = StateView.instance.GetLastChanges(3);
        assertEquals(3, changes.size());
        assertEquals("3", changes.get(0).value);
        assertEquals("NetworkType", changes.get(1).key);
        assertEquals("4", changes.get(2).value);
        assertEquals("GSM", changes.get(2).groupName);
    }

    @Test
    public void onlyTheNewestChangesAreKept() {
        // Writes MAX_CHANGES + 10 distinct values; the oldest ten must be dropped, and the newest,
        // from i = MAX_CHANGES + 9, must come last.
        for (int i = 0; i < StateRegister.MAX_CHANGES + 10; i++) {
            StateRegister.instance.Set("Phone", "Counter", i);
        }
        List<StateView.StateChange> changes = StateView.instance.GetLastChanges(StateRegister.MAX_CHANGES + 100);
        assertEquals(StateRegister.MAX_CHANGES, changes.size());
        assertEquals(Integer.toString(StateRegister.MAX_CHANGES + 9), changes.get(changes.size() - 1).value);
    }
}
