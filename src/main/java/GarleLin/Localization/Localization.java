package GarleLin.Localization;

/**
 * Conversions between the country codes the phone reports and the ones the app stores.
 */
public class Localization {
    private static Localization instance = null;

    /**
     * Created on first use; every later call returns that same object.
     */
    public static Localization getInstance() {
        if (instance==null)  {
            instance = new Localization();
        }
        return instance;
    }

    private Localization() {
    }

    /**
     * The ISO 3166 numeric code of a two-letter country code ("NL" or "nl" gives 528), or -1 for a
     * code that is not in the CountryList.
     */
    public int TwoCharCodeToIso(String twoCharCode) {
        // The letters go to CountryList as given, so its toIsoCode decides case handling and the
        // -1 for an unknown code.
        return CountryList.getInstance().toIsoCode(twoCharCode);
    }
}
