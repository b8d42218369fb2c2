/*
 * Values the engine reads from and saves to the app through this interface. Device and language
 * facts come back as plain return values, while accounts, settings, address lists and application
 * info travel in the nested C* holders. The app fills a holder for a get or load and reads it for
 * a store or set. The enums give each constant an explicit id through getId.
 */
package GarleLin.ConfigurationStorage;

import java.util.List;

/**
 * Storage the engine reads and writes through the app. The byte[] is the engine's encryption key
 * for the stored value; the C* objects carry the values in and out.
 */
public interface IConfigurationStorage {
    String IConfigurationStorageGetAppLanguage();
    void IConfigurationStorageGetApplicationInfo(CApplicationInfo cApplicationInfo);
    String IConfigurationStorageGetDeviceInfoProximitySensorName();
    String IConfigurationStorageGetImeiNumber();
    int IConfigurationStorageGetMsTimestamp();
    String IConfigurationStorageGetOsLanguage();
    String IConfigurationStorageGetProjectId();
    boolean IConfigurationStorageGetUniqueNr(CUniqueNr cUniqueNr);
    boolean IConfigurationStorageGetUserAccount(byte[] barrEncryptionKey, CAccount cAccount);
    /**
     * Loading fills the List the caller passes in, whereas the matching store receives a finished
     * array.
     */
    boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] barrEncryptionKey, List<CProxyAddress> cProxyAddressArray);
    boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] barrEncryptionKey, String sWellKnownDomainName, List<CWellKnownAddress> cWellKnownAddressArray);
    boolean IConfigurationStorageSettingGet(byte[] barrEncryptionKey, CSetting cSetting);
    void IConfigurationStorageSettingSet(byte[] barrEncryptionKey, CSetting cSetting);
    void IConfigurationStorageStoreClientSettings(String[] sLocalCountry, int[] sCallbackInterval, String[] sCallbackPrefix);
    void IConfigurationStorageStoreProxyIpAddressArray(byte[] barrEncryptionKey, CProxyAddress[] cProxyAddressArray);
    boolean IConfigurationStorageStoreUserAccount(byte[] barrEncryptionKey, CAccount cAccount);
    void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] barrEncryptionKey, String sWellKnownDomainName, CWellKnownAddress[] cWellKnownAddressArray);

    class CProxyAddress {
        public String sSslServiceName;
        public String sIpAddress;
        public int iPortNr;
    }

    class CWellKnownAddress {
        public String sIpAddress;
        public int iPortNr;
    }

    class CSetting {
        public String sKey;
        public String sValue;
    }

    class CAccount {
        public String sUserName;
        public String sPassword;
    }

    class CUniqueNr {
        public String sNumber;
    }

    /**
     * Filled in place by IConfigurationStorageGetApplicationInfo, whose own return is void.
     */
    class CApplicationInfo {
        public ApplicationType eApplicationType;
        public Platform ePlatform;
        public int iMajor;
        public int iMinor;
        public int iBuild;
        public String sApplicationName;

        @Override
        public String toString() {
            // For example a type T, platform platformAndroid, name N and version 2, 1, 30 print as
            // "T platformAndroid N 2.1.30"; an unset enum prints as null.
            return eApplicationType + " " + ePlatform + " " + sApplicationName + " " + iMajor + "." + iMinor + "." + iBuild;
        }
    }

    enum ApplicationType {
        MobileVoip(0), SipGo(1), YourDialer(2), SoftDialer(3), MobiCalls(4), Callmi(5);

        /**
         * Fixed per constant in its declaration; here it matches the declaration order 0 to 5, but
         * getId reads this field and not ordinal, so reordering the constants keeps each id.
         */
        private final int id;

        ApplicationType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    enum Platform {
        platformAndroid(0);

        private final int id;

        Platform(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
