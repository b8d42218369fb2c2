/*
 * Immutable key and value pair that the server sends as a client setting and
 * IVtpProxies.SetClientSetting receives. Both strings are written to the Parcel key first.
 * createFromParcel reads them back in that order, because nothing but the position tells the two
 * apart.
 */
package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One client setting sent by the server: a key and its value.
 */
public class Setting implements Parcelable {
    private final String key;
    private final String value;

    public Setting(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }

    public static final Creator<Setting> CREATOR = new Creator<Setting>() {
        @Override
        public Setting createFromParcel(Parcel in) {
            // The first string read is the key and the second is the value.
            return new Setting(in.readString(), in.readString());
        }

        @Override
        public Setting[] newArray(int size) {
            return new Setting[size];
        }
    };
}
