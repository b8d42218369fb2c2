/*
 * Holds one immutable address and port pair and writes it to a Parcel as a string and then an int.
 * CREATOR reads them back in that same order, so the two methods must change together. Dns writes
 * Destination arrays with writeTypedArray and rebuilds them through this CREATOR.
 */
package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One address and port of a well-known server.
 */
public class Destination implements Parcelable {
    private final String ipAddress;
    private final int port;

    public Destination(String ipAddress, int port) {
        this.ipAddress = ipAddress;
        this.port = port;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ipAddress);
        dest.writeInt(port);
    }

    public static final Creator<Destination> CREATOR = new Creator<Destination>() {
        @Override
        public Destination createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote: the string, then the int.
            return new Destination(in.readString(), in.readInt());
        }

        @Override
        public Destination[] newArray(int size) {
            return new Destination[size];
        }
    };
}
