/*
 * Pairs a host name with its Destination array and flattens both into a Parcel: the name first,
 * then the array through writeTypedArray, which writes each element with
 * Destination.writeToParcel. createFromParcel reads in that same order.
 */
package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A well-known host name with the destinations it resolves to.
 */
public class Dns implements Parcelable {
    private final String serverName;
    private final Destination[] destinations;

    public Dns(String serverName, Destination[] destinations) {
        this.serverName = serverName;
        // The array is stored as passed, so later changes to the caller's array show here.
        this.destinations = destinations;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverName);
        dest.writeTypedArray(destinations, flags);
    }

    public static final Creator<Dns> CREATOR = new Creator<Dns>() {
        @Override
        public Dns createFromParcel(Parcel in) {
            // Rebuilds the array through Destination.CREATOR, matching writeTypedArray.
            return new Dns(in.readString(), in.createTypedArray(Destination.CREATOR));
        }

        @Override
        public Dns[] newArray(int size) {
            return new Dns[size];
        }
    };
}
