/*
 * Immutable proxy record that travels through Parcels and the IVtpProxies load and save calls.
 * writeToParcel writes the address, the service name and then the port. createFromParcel reads
 * them back positionally, so swapping the two string writes without swapping the reads would
 * silently exchange address and service name.
 */
package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A VTP proxy: address, SSL service name and port.
 */
public class Proxy implements Parcelable {
    private final String ipAddress;
    private final String serviceName;
    private final int port;

    public Proxy(String ipAddress, String serviceName, int port) {
        this.ipAddress = ipAddress;
        this.serviceName = serviceName;
        this.port = port;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getPort() {
        return port;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ipAddress);
        dest.writeString(serviceName);
        dest.writeInt(port);
    }

    public static final Creator<Proxy> CREATOR = new Creator<Proxy>() {
        @Override
        public Proxy createFromParcel(Parcel in) {
            // The first readString is the address and the second is the service name, matching the
            // write order.
            return new Proxy(in.readString(), in.readString(), in.readInt());
        }

        @Override
        public Proxy[] newArray(int size) {
            return new Proxy[size];
        }
    };
}
