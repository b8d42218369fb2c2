package app.comm.control;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import java.io.Serializable;
import java.util.List;

/**
 * The app's settings and country list, on top of the engine's configuration storage.
 * VoipConfigStorage implements it.
 */
public interface ConfigStorage extends IConfigurationStorage {

    void setConfigString(String key, String value);

    String getConfigString(String key, String defaultValue);

    boolean getConfigBool(String key, boolean defaultValue);

    void setGeneralBool(String key, boolean value);

    void setPhoneString(String key, String value);

    List<CountryInfo> getCountries();

    /** Null when the ISO two-letter code is unknown. */
    CountryInfo getCountryByTwoCharCode(String twoCharCode);

    CountryInfo getCountryByCode(int code);

    /** One country of the engine's country list; lists sort by name. */
    class CountryInfo implements Comparable<CountryInfo>, Serializable {
        public String name;
        public int mobileCountryCode;
        public String dialingCode;

        /**
         * code becomes mobileCountryCode and prefix becomes dialingCode.
         */
        public CountryInfo(String name, int code, String prefix) {
            this.name = name;
            this.mobileCountryCode = code;
            this.dialingCode = prefix;
        }

        @Override
        public int compareTo(CountryInfo other) {
            // A case-sensitive comparison of names only; two countries with the same name compare
            // as equal, and a null name throws.
            return name.compareTo(other.name);
        }
    }
}
