/*
 * Exercises the configuration storage that the app hands to the engine, and the settings it keeps
 * for the screens, each time through the application's configStorage instance. It covers an
 * account stored under a byte-array key, replacement of the stored proxy list, and client settings
 * from the server that switch a feature gate off and set integer values. It also checks bool
 * settings and lookups in the country table.
 */
package app.comm.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shared.MobileVoip.MobileApplication;

/** The engine's configuration storage and the app's settings, as the engine and the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class VoipConfigStorageTest {

    private VoipConfigStorage storage() {
        return ((MobileApplication) RuntimeEnvironment.getApplication()).configStorage;
    }

    /**
     * Only the user name and password are set; passing null for both gives an empty target for the
     * read calls to fill.
     */
    private static IConfigurationStorage.CAccount account(String user, String password) {
        IConfigurationStorage.CAccount account = new IConfigurationStorage.CAccount();
        account.sUserName = user;
        account.sPassword = password;
        return account;
    }

    @Test
    public void anAccountStoredWithAPasswordReadsBackOnlyWithIt() {
        // The key used to store must be given again to read the same account back.
        byte[] key = "engine-key".getBytes(StandardCharsets.UTF_8);
        assertTrue(storage().IConfigurationStorageStoreUserAccount(key, account("alice", "secret")));

        IConfigurationStorage.CAccount read = account(null, null);
        assertTrue(storage().IConfigurationStorageGetUserAccount(key, read));
        assertEquals("alice", read.sUserName);
        assertEquals("secret", read.sPassword);

        IConfigurationStorage.CAccount plain = account(null, null);
        // Reading with an empty key does not give back the stored user name.
        storage().IConfigurationStorageGetUserAccount(new byte[0], plain);
        assertNotEquals("alice", plain.sUserName);
    }

    @Test
    public void aShorterProxyListReplacesTheStoredOne() {
        IConfigurationStorage.CProxyAddress a = new IConfigurationStorage.CProxyAddress();
        a.sIpAddress = "10.0.0.1"; a.sSslServiceName = "svc-a"; a.iPortNr = 443;
        IConfigurationStorage.CProxyAddress b = new IConfigurationStorage.CProxyAddress();
        b.sIpAddress = "10.0.0.2"; b.sSslServiceName = "svc-b"; b.iPortNr = 8443;
        // Two addresses are stored first, then one; the load must return only the list from the
        // second call.
        storage().IConfigurationStorageStoreProxyIpAddressArray(new byte[0], new IConfigurationStorage.CProxyAddress[] {a, b});
        storage().IConfigurationStorageStoreProxyIpAddressArray(new byte[0], new IConfigurationStorage.CProxyAddress[] {b});

        List<IConfigurationStorage.CProxyAddress> loaded = new ArrayList<>();
        assertTrue(storage().IConfigurationStorageLoadProxyIpAddressArray(new byte[0], loaded));
        assertEquals(1, loaded.size());
        assertEquals("10.0.0.2", loaded.get(0).sIpAddress);
        assertEquals("svc-b", loaded.get(0).sSslServiceName);
        assertEquals(8443, loaded.get(0).iPortNr);
    }

    @Test
    public void theServersClientSettingsSwitchAFeatureOff() {
        MobileApplication app = (MobileApplication) RuntimeEnvironment.getApplication();
        // diagnose starts enabled, so the later false value is what switches it off.
        assertTrue(app.notificationHelper.isEnabled(FeatureGate.Feature.diagnose));

        // Parallel arrays of names, ints and string values: diagnose with 'false' turns that
        // feature off, 'MAxAudioMethodSwitches' with '4' reads back as the integer 4, and 'bad'
        // with 'x' leaves nothing readable, so its lookup falls back to the default 9.
        storage().IConfigurationStorageStoreClientSettings(new String[] {"diagnose", "MAxAudioMethodSwitches", "bad"},
                new int[] {0, 1, 1}, new String[] {"false", "4", "x"});

        assertFalse(app.notificationHelper.isEnabled(FeatureGate.Feature.diagnose));
        // Features not named in the settings keep their state.
        assertTrue(app.notificationHelper.isEnabled(FeatureGate.Feature.feedback));
        assertEquals(4, storage().getPhoneInt("MAxAudioMethodSwitches", 0));
        assertEquals(9, storage().getPhoneInt("bad", 9));
    }

    @Test
    public void boolSettingsReadBackAndCountriesAreFoundByTwoLetterCode() {
        // A bool set to true reads back as 1 through the integer getter.
        storage().setGeneralBool("FileTraces_enabled", true);
        assertTrue(storage().getConfigBool("FileTraces_enabled", false));
        assertEquals(1, storage().getGeneralInt("FileTraces_enabled", 0));

        // The country found by its two-letter code equals the one found again by its mobile
        // country code.
        ConfigStorage.CountryInfo nl = storage().getCountryByTwoCharCode("nl");
        assertEquals("31", nl.dialingCode);
        assertEquals(nl, storage().getCountryByCode(nl.mobileCountryCode));
    }
}
