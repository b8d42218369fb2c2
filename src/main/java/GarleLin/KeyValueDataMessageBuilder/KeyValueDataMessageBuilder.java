package GarleLin.KeyValueDataMessageBuilder;

import GarleLin.CLock;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects key/value pairs under a category and has the engine send them to the server as one
 * statistics message.
 */
public class KeyValueDataMessageBuilder {
    private final String category;
    /**
     * keys and values are parallel: entry i of one goes with entry i of the other. A duplicate key
     * is kept, in the order it was added.
     */
    private final List<String> keys = new ArrayList<>();
    private final List<String> values = new ArrayList<>();
    private native boolean send(String category, String[] keys, String[] values);

    public static KeyValueDataMessageBuilder Create(String category) {
        return new KeyValueDataMessageBuilder(category);
    }

    private KeyValueDataMessageBuilder(String category) {
        this.category = category;
    }

    public void Add(String key, String value) {
        keys.add(key);
        values.add(value);
    }

    public void Add(String key, int value) {
        // 42 is sent as "42", and -5 as "-5".
        Add(key, Integer.toString(value));
    }

    /**
     * True when the engine took the message for sending; on false the caller still has its data.
     */
    public boolean Send() {
        CLock.getInstance().myLock();
        try {
            // Send leaves the pairs in place, so a second Send sends them again unless Release was
            // called.
            return send(category, keys.toArray(new String[0]), values.toArray(new String[0]));
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Drops the collected pairs.
     */
    public void Release() {
        keys.clear();
        values.clear();
    }
}
