/*
 * Checks the shared country tables. A two-letter code turns into its numeric code, and that code
 * finds the dial prefix at the same index. The code, prefix and name arrays must have one entry
 * each per country, with no code repeated.
 */
package GarleLin.Localization;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class CountryListTest {
    @Test
    public void twoLetterCodesFindTheCountryWithItsDialCode() {
        CountryList list = CountryList.getInstance();
        int[] codes = list.GetCountryCodes();
        String[] prefixes = list.GetCountryPrefixes();

        int nl = Localization.getInstance().TwoCharCodeToIso("nl");
        assertEquals(528, nl);
        // Stays -1 if no code matches, so the prefix lookup below then fails with an index error
        // rather than a wrong match.
        int index = -1;
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == nl) {
                index = i;
            }
        }
        assertEquals("31", prefixes[index]);
        assertEquals(840, Localization.getInstance().TwoCharCodeToIso("US"));
        assertEquals(-1, Localization.getInstance().TwoCharCodeToIso("XX"));
        assertEquals(-1, Localization.getInstance().TwoCharCodeToIso(null));
    }

    @Test
    public void theParallelArraysDescribeOneCountryPerCode() {
        CountryList list = CountryList.getInstance();
        int count = list.GetCountryCount();
        assertEquals(count, list.GetCountryCodes().length);
        assertEquals(count, list.GetCountryPrefixes().length);
        assertEquals(count, list.GetCountryNames().length);
        // A set drops duplicates, so its size equals the count only when every code is distinct.
        Set<Integer> codes = new HashSet<>();
        for (int code : list.GetCountryCodes()) {
            codes.add(code);
        }
        assertEquals(count, codes.size());
    }
}
