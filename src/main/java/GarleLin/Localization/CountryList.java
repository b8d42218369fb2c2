/*
 * Builds the country tables once, when getInstance first runs, by parsing the packed COUNTRIES
 * string into three arrays that share one index per country. Callers get copies of the code and
 * prefix arrays, and names computed from the two-letter codes in the device's default locale.
 * Within the package there is also a lookup from two-letter code to numeric code.
 */
package GarleLin.Localization;

import java.util.Locale;

/**
 * The countries the app offers for numbers and accounts: ISO 3166 two-letter code, ISO 3166 numeric
 * code and international dialling code. Names are shown in the device language.
 */
public class CountryList {
    /**
     * One entry per country: two letters, three digits of the numeric code, then the dialling code.
     */
    private static final String COUNTRIES =
            "AD020376 AE784971 AF00493 AG0281268 AI6601264 AL008355 AM051374 AO024244 AR03254 AS0161684 AT04043 AU03661 "
            + "AW533297 AX248358 AZ031994 BA070387 BB0521246 BD050880 BE05632 BF854226 BG100359 BH048973 BI108257 BJ204229 "
            + "BL652590 BM0601441 BN096673 BO068591 BQ535599 BR07655 BS0441242 BT064975 BW072267 BY112375 BZ084501 CA1241 "
            + "CD180243 CF140236 CG178242 CH75641 CI384225 CK184682 CL15256 CM120237 CN15686 CO17057 CR188506 CU19253 "
            + "CV132238 CW531599 CY196357 CZ203420 DE27649 DJ262253 DK20845 DM2121767 DO2141809 DZ012213 EC218593 EE233372 "
            + "EG81820 EH732212 ER232291 ES72434 ET231251 FI246358 FJ242679 FK238500 FM583691 FO234298 FR25033 GA266241 "
            + "GB82644 GD3081473 GE268995 GF254594 GG83144 GH288233 GI292350 GL304299 GM270220 GN324224 GP312590 GQ226240 "
            + "GR30030 GT320502 GU3161671 GW624245 GY328592 HK344852 HN340504 HR191385 HT332509 HU34836 ID36062 IE372353 "
            + "IL376972 IM83344 IN35691 IO086246 IQ368964 IR36498 IS352354 IT38039 JE83244 JM3881876 JO400962 JP39281 "
            + "KE404254 KG417996 KH116855 KI296686 KM174269 KN6591869 KP408850 KR41082 KW414965 KY1361345 KZ3987 LA418856 "
            + "LB422961 LC6621758 LI438423 LK14494 LR430231 LS426266 LT440370 LU442352 LV428371 LY434218 MA504212 MC492377 "
            + "MD498373 ME499382 MF663590 MG450261 MH584692 MK807389 ML466223 MM10495 MN496976 MO446853 MP5801670 MQ474596 "
            + "MR478222 MS5001664 MT470356 MU480230 MV462960 MW454265 MX48452 MY45860 MZ508258 NA516264 NC540687 NE562227 "
            + "NF574672 NG566234 NI558505 NL52831 NO57847 NP524977 NR520674 NU570683 NZ55464 OM512968 PA591507 PE60451 "
            + "PF258689 PG598675 PH60863 PK58692 PL61648 PM666508 PR6301787 PS275970 PT620351 PW585680 PY600595 QA634974 "
            + "RE638262 RO64240 RS688381 RU6437 RW646250 SA682966 SB090677 SC690248 SD729249 SE75246 SG70265 SI705386 "
            + "SK703421 SL694232 SM674378 SN686221 SO706252 SR740597 SS728211 ST678239 SV222503 SX5341721 SY760963 SZ748268 "
            + "TC7961649 TD148235 TG768228 TH76466 TJ762992 TK772690 TL626670 TM795993 TN788216 TO776676 TR79290 TT7801868 "
            + "TV798688 TW158886 TZ834255 UA804380 UG800256 US8401 UY858598 UZ860998 VA336379 VC6701784 VE86258 VG0921284 "
            + "VI8501340 VN70484 VU548678 WF876681 WS882685 YE887967 YT175262 ZA71027 ZM894260 ZW716263 ";

    private static CountryList instance = null;
    /**
     * The three arrays are parallel: index i in each describes the same country, in the order of
     * COUNTRIES.
     */
    private final String[] twoCharCodes;
    private final int[] codes;
    private final String[] prefixes;

    public static CountryList getInstance() {
        if (instance==null)  {
            instance = new CountryList();
        }
        return instance;
    }

    private CountryList() {
        // Trimming drops the trailing space so no empty entry is made; entries must be split by
        // single spaces, as an empty one would fail in substring.
        String[] entries = COUNTRIES.trim().split(" ");
        twoCharCodes = new String[entries.length];
        codes = new int[entries.length];
        prefixes = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            twoCharCodes[i] = entries[i].substring(0, 2);
            // The three digits keep leading zeros in the table but not as ints: "AD020376" gives
            // AD, 20 and prefix "376".
            codes[i] = Integer.parseInt(entries[i].substring(2, 5));
            // The prefix takes the rest, so its length varies: "US8401" gives "1", and "AG0281268"
            // gives "1268".
            prefixes[i] = entries[i].substring(5);
        }
    }

    /**
     * Counts the parsed entries, the same length for all three arrays.
     */
    public int GetCountryCount() {
        return codes.length;
    }

    /**
     * A copy, so callers cannot change the shared table.
     */
    public int[] GetCountryCodes() {
        return codes.clone();
    }

    public String[] GetCountryPrefixes() {
        return prefixes.clone();
    }

    /**
     * Built anew on each call, so the names follow the default locale at the time of the call.
     */
    public String[] GetCountryNames() {
        String[] names = new String[twoCharCodes.length];
        for (int i = 0; i < names.length; i++) {
            // A locale with only a country set asks Java for that country's name in the default
            // locale.
            names[i] = new Locale("", twoCharCodes[i]).getDisplayCountry();
        }
        return names;
    }

    /**
     * The numeric code of a two-letter code in either case, or -1 when it is not in the list.
     */
    int toIsoCode(String twoCharCode) {
        if (twoCharCode != null) {
            for (int i = 0; i < twoCharCodes.length; i++) {
                // Trimming lets " us" match US and return 840; a null argument skips the loop.
                if (twoCharCodes[i].equalsIgnoreCase(twoCharCode.trim())) {
                    return codes[i];
                }
            }
        }
        return -1;
    }
}
