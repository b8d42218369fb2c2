/*
 * Backs the app's configuration interface with named settings stores on Android: an account store,
 * a proxy list, a general store, a phone-specific store and a user-override store, plus a
 * per-service store for well-known addresses. The constructor opens the stores and builds a sorted
 * country list and a code-to-country map from CountryList under a global lock. Most reads and
 * writes take a byte-array password; an empty one selects the plain getters and setters, a
 * non-empty one the password-taking overloads, so a value has to be read with the same kind of
 * call that wrote it. Device facts such as the unique number, OS language, version and proximity
 * sensor come from Android services. getAllSettings merges every store into one prefixed, sorted
 * map for logging.
 */
package app.comm.control;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Localization.CountryList;
import GarleLin.Localization.Localization;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import app.log.DebugLog;
import app.log.Logger;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.VoipGain.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.UUID;

import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.SettingsFactory;
import shared.MobileVoip.SettingsStore;

public class VoipConfigStorage implements ConfigStorage
{
	/**
	 * Used for resources, system services, permission checks and the shared-preference files;
	 * several methods skip their work when it is null.
	 */
	private Context context;
	private IConfigurationStorage.ApplicationType applicationType;
	private IConfigurationStorage.Platform platform;
	private String appName;
	private SettingsStore accountSettings;
	private SettingsStore proxySettings;
	/**
	 * General store behind getConfigString, getConfigBool, the int helpers and
	 * IConfigurationStorageSettingSet; it is a different store from the per-service ones that
	 * getWellKnownSettings opens.
	 */
	private SettingsStore wellKnownSettings;
	private SettingsStore phoneSettings;
	private SettingsStore userOverrideSettings;
	/**
	 * Fetched lazily by IConfigurationStorageGetUniqueNr and kept for later calls.
	 */
	private TelephonyManager telephonyManager = null;
	/**
	 * Cache for IConfigurationStorageGetUniqueNr; once non-null it is returned without any further
	 * lookup.
	 */
	private String uniqueNumber = null;
	private List<CountryInfo> countries = null;
	/**
	 * Keys are Integer codes boxed in the constructor, so lookups have to pass an int or Integer
	 * to match.
	 */
	private HashMap<Object, CountryInfo> countryByCode = null;

	public VoipConfigStorage(Context context, IConfigurationStorage.ApplicationType applicationType,
	                         IConfigurationStorage.Platform platform, String appName)
	{
		this.context = context;
		this.applicationType = applicationType;
		this.platform = platform;
		this.appName = appName;

		this.accountSettings = SettingsFactory.getStore("MobileVoipAccount", this.context);
		this.proxySettings = SettingsFactory.getStore("MobileVoipProxies", this.context);
		this.wellKnownSettings = SettingsFactory.getStore("MobileVoipVCCB", this.context);
		this.phoneSettings = SettingsFactory.getStore("PhoneSpecificSettings", this.context);

		this.userOverrideSettings = SettingsFactory.getStore("PhoneUserOverrideSettings", this
				.context);

		countries = new ArrayList<>();
		countryByCode = new HashMap<>();
		int nrCountries = 0;
		int[] codes = null;
		String[] prefixes = null;
		String[] names = null;

		// The lock is held while the count and the three arrays are read, so they describe the
		// same country list; the arrays are then indexed in parallel up to nrCountries.
		CLock.getInstance().myLock();
		nrCountries = CountryList.getInstance().GetCountryCount();
		codes = CountryList.getInstance().GetCountryCodes();
		prefixes = CountryList.getInstance().GetCountryPrefixes();
		names = CountryList.getInstance().GetCountryNames();

		CLock.getInstance().myUnlock();

		for(int i=0; i<nrCountries; i++)
		{
			// If two entries share a code, the map keeps the later one while the list keeps both.
			CountryInfo ci = new CountryInfo(names[i], codes[i], prefixes[i]);
			countries.add(ci);
			countryByCode.put(codes[i], ci);
		}
		// Sorting only reorders the list, by CountryInfo's own ordering; the map still points at
		// the same CountryInfo objects.
		Collections.sort(this.countries);
	}

	private String newUuid()
	{
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	/**
	 * Each service name selects its own store in the "MobileVoipWellKnowns" family, so address
	 * lists are kept per service.
	 */
	private SettingsStore getWellKnownSettings(String serviceName)
	{
		return SettingsFactory.getStore("MobileVoipWellKnowns", serviceName, this.context);
	}

	@Override
	public void setConfigString(String key, String value)
	{
		DebugLog.enter();
		try
		{
			// Writes to the general store only; with no store the value is dropped.
			if(this.wellKnownSettings != null)
				this.wellKnownSettings.putString(key, value);
		}
		finally
		{
			DebugLog.leave();
		}
	}

	@Override
	public synchronized List<CountryInfo> getCountries()
	{
		// Returns the live list built by the constructor, not a copy, so every caller shares it.
		return this.countries;
	}

	@Override
	public String getConfigString(String key, String defaultValue)
	{
		// The default is used when the store is null or holds no value for the key.
		String val = defaultValue;

		if(this.wellKnownSettings != null)
		{
			val = this.wellKnownSettings.getString(key);
			if(val == null)
			{
				val = defaultValue;
			}
		}

		return val;
	}

	@Override
	public boolean getConfigBool(String key, boolean defaultValue)
	{
		boolean val = defaultValue;
		int settingsValue = 0;
		if(this.wellKnownSettings != null)
		{
			// Booleans are stored as ints by setGeneralBool: -1 is the missing-key marker, 1 is
			// true and any other value is false, so a stored 0 or 2 both read as false.
			settingsValue = this.wellKnownSettings.getInt(key, -1);
			if(settingsValue == -1)
				val = defaultValue;
			else if(settingsValue == 1)
				val = true;
			else
				val = false;
		}
		return val;
	}

	@Override
	public CountryInfo getCountryByTwoCharCode(String twoCharCode)
	{
		// The two-letter code is converted to the numeric code used as map key; if that number has
		// no entry, the result is null.
		int isoCode = toIsoCode(twoCharCode);
		return this.countryByCode.get(isoCode);
	}

	@Override
	public String IConfigurationStorageGetAppLanguage()
	{
		// Read from the app's string resources, unlike IConfigurationStorageGetOsLanguage, which
		// reads the device configuration.
		return this.context.getResources().getString(R.string.ISOLanguageCode);
	}

	@Override
	public void IConfigurationStorageGetApplicationInfo(IConfigurationStorage.CApplicationInfo cApplicationInfo)
	{
		cApplicationInfo.eApplicationType = this.applicationType;
		cApplicationInfo.ePlatform = this.platform;
		cApplicationInfo.sApplicationName = this.appName;
		// These defaults (version 1.0, build 0) remain if the package lookup fails.
		cApplicationInfo.iBuild = 0;
		cApplicationInfo.iMinor = 0;
		cApplicationInfo.iMajor = 1;
		try
		{
			// versionCode is only the fallback build number; a third component of versionName
			// overrides it.
			cApplicationInfo.iBuild = this.context
					.getPackageManager().getPackageInfo(this.context
							.getPackageName(), 0).versionCode;
			String versionName = this.context
					.getPackageManager().getPackageInfo(this.context
							.getPackageName(), 0).versionName;
			// Splits on both dots and dashes. For example, "2.5.13" yields major 2, minor 5 and
			// build 13. "2.x" sets major 2, then parseInt throws and the catch leaves minor 0 and
			// build at versionCode.
			StringTokenizer tokenizer = new StringTokenizer(versionName, ".-");
			int count = 0;
			while(tokenizer.hasMoreTokens())
			{
				if(count == 0)
				{
					cApplicationInfo.iMajor = Integer.parseInt(tokenizer.nextToken());
				}
				else if(count == 1)
				{
					cApplicationInfo.iMinor = Integer.parseInt(tokenizer.nextToken());
				}
				else if(count == 2)
				{
					cApplicationInfo.iBuild = Integer.parseInt(tokenizer.nextToken());
				}
				count++;
			}
		}
		catch(NumberFormatException localNumberFormatException){}catch(PackageManager.NameNotFoundException localNameNotFoundException) {}
	}

	@Override
	public String IConfigurationStorageGetDeviceInfoProximitySensorName()
	{
		// The sensor service comes from the application-wide context, not this.context.
		SensorManager mSensorManager = (SensorManager)MobileApplication.instance.getApplicationContext()
		                                                                        .getSystemService("sensor");
		// 8 is Sensor.TYPE_PROXIMITY; an empty name means the device reports no such sensor.
		Sensor mProximity = mSensorManager.getDefaultSensor(8);
		if(mProximity != null)
		{
			return mProximity.getName();
		}
		return "";
	}

	@Override
	public String IConfigurationStorageGetImeiNumber()
	{
		DebugLog.enter();
		try
		{
			// Stays empty when no context is set.
			String deviceId = "";
			if(this.context != null)
			{
				TelephonyManager telephonyManager1 = (TelephonyManager)this.context
						.getSystemService("phone");

				// From Android M the permission is checked at runtime; without it the method
				// returns "0" instead of an identifier.
				if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(this.context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_DENIED))
				{
					Logger.warn("PERMISSION", "[" + getClass().getName() + "] IConfigurationStorageGetImeiNumber() -> We've not been granted the READ_PHONE_STATE permission");

					String str1 = "0";return str1;
				}
				// Below Android O the telephony device id is read; from O on, the android_id
				// setting is used instead.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
				{
					deviceId = telephonyManager1.getDeviceId();
				}
				else
				{
					deviceId = android.provider.Settings.System.getString(this.context
							.getContentResolver(), "android_id");
				}
			}
			Logger.info("APPCONFIGCTRL", "[IConfigurationStorageGetImeiNumber], deviceId: " + deviceId);
			return deviceId;
		}
		finally
		{
			DebugLog.leave();
		}
	}

	@Override
	public int IConfigurationStorageGetMsTimestamp()
	{
		Date date = new Date();
		// The cast keeps only the low 32 bits of the millisecond count, so the value wraps around
		// and can be negative.
		return (int)date.getTime();
	}

	@Override
	public String IConfigurationStorageGetOsLanguage()
	{
		try
		{
			Resources res = this.context.getApplicationContext().getResources();
			// On N and later, the first user locale that the app's assets also provide is chosen,
			// and its three-letter code is returned, e.g. "deu" for German.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				Locale lang = res.getConfiguration().getLocales().getFirstMatch(res.getAssets().getLocales());

				return lang.getISO3Language();
			}
			return res.getConfiguration().locale.getISO3Language();
		}
		catch(Exception e) {}
		// Any failure, such as a locale without a three-letter code, falls back to English.
		return "eng";
	}

	@Override
	public String IConfigurationStorageGetProjectId()
	{
		String id = this.context.getResources().getString(R.string.project_id);
		Logger.info("APPCONFIGCTRL", "[IConfigurationStorageGetProjectId], project_id: " + id);
		return id;
	}

	@Override
	public boolean IConfigurationStorageGetUniqueNr(IConfigurationStorage.CUniqueNr cUniqueNr)
	{
		// The permission is checked on every call, but it only matters on the first resolution,
		// because the result is cached.
		boolean phoneStateEnabled = true;
		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (this.context != null) && (ContextCompat.
				checkSelfPermission(this.context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_DENIED))
		{
			Logger.warn("PERMISSION", "[" + VoipConfigStorage.class.getName() + "] IConfigurationStorageGetUniqueNr() -> We've not been granted the READ_PHONE_STATE permission");

			phoneStateEnabled = false;
		}
		// Sources are tried in order: the telephony device id (below O, with the permission), then
		// the Secure android_id, then a UUID saved in the account store, and finally a new random
		// UUID that is saved there for later runs.
		if(this.uniqueNumber == null)
		{
			String deviceId = null;
			try
			{
				if(phoneStateEnabled)
				{
					if((this.telephonyManager == null) && (this.context != null))
						this.telephonyManager = ((TelephonyManager)this.context
								.getSystemService("phone"));
					if((this.telephonyManager != null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O))
					{
						deviceId = this.telephonyManager.getDeviceId();
					}
				}
			}
			catch(Throwable e)
			{
				// Failures reading the device id are logged, and the next source is tried.
				Logger.debug("MobileVoip", "", e);
			}
			if(deviceId != null)
			{
				this.uniqueNumber = deviceId;
			}
			else
			{
				this.uniqueNumber = android.provider.Settings.Secure.getString(this.context
						.getContentResolver(), "android_id");
			}
			if(this.uniqueNumber == null)
			{
				if(this.accountSettings.contains("UUID"))
				{
					this.uniqueNumber = this.accountSettings.getString("UUID");
				}
				else
				{
					try
					{
						this.uniqueNumber = newUuid();
						this.accountSettings.putString("UUID", this.uniqueNumber);
					}
					catch(Throwable e)
					{
						Logger.debug("MobileVoip", "", e);
						// Only a failure here makes the method return false; cUniqueNr is then
						// left untouched.
						return false;
					}
				}
			}
		}
		cUniqueNr.sNumber = this.uniqueNumber;

		DebugLog.debug(this, "IConfigurationStorageGetUniqueNr - cUniqueNr.sNumber=%s", new Object[] { cUniqueNr.sNumber });

		return true;
	}

	@Override
	public boolean IConfigurationStorageGetUserAccount(byte[] password, IConfigurationStorage.CAccount cAccount)
	{
		DebugLog.enter();
		try
		{
			// Returns false only when no username is stored. An empty password means values were
			// stored in plain form; a non-empty one reads them with that password through
			// getString(password, key). It must be the same password used when storing.
			if(this.accountSettings.contains("usr"))
			{
				// Cleared first, so an account without a stored "pwd" yields an empty password
				// rather than whatever the caller's object held.
				cAccount.sPassword = "";
				if((password == null) || (password.length == 0))
				{
					cAccount.sUserName = this.accountSettings.getString("usr");
					if(this.accountSettings.contains("pwd"))
						cAccount.sPassword = this.accountSettings.getString("pwd");
				}
				else
				{
					cAccount.sUserName = this.accountSettings.getString(password, "usr");
					if(this.accountSettings.contains("pwd"))
						cAccount.sPassword = this.accountSettings.getString(password, "pwd");
				}
				return true;
			}
		}
		finally
		{
			DebugLog.leave();
		}
		return false;
	}

	@Override
	public boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] password, List<IConfigurationStorage.CProxyAddress> cProxyAddressArray)
	{
		DebugLog.debug(this, "IConfigurationStorageLoadProxyIpAddressArray", new Object[0]);
		SettingsStore.SettingsCursor cursor = this.proxySettings.openCursor();
		// Entries are read until the cursor reaches one that lacks any of the three fields, so a
		// partly written entry ends the list. Results are appended to the caller's list, which is
		// not cleared first.
		while((cursor.has("prt")) && (cursor.has("ip")) && (cursor.has("ssl")))
		{
			IConfigurationStorage.CProxyAddress ca = new IConfigurationStorage.CProxyAddress();
			if(password.length == 0)
			{
				ca.iPortNr = cursor.getInt("prt");
				ca.sIpAddress = cursor.getString("ip");
				ca.sSslServiceName = cursor.getString("ssl");
			}
			else
			{
				ca.iPortNr = cursor.getInt(password, "prt");
				ca.sIpAddress = cursor.getString(password, "ip");
				ca.sSslServiceName = cursor.getString(password, "ssl");
			}
			cProxyAddressArray.add(ca);
			cursor.next();
		}
		// Returns true even when no entries were found.
		return true;
	}

	@Override
	public boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] password, String serviceName, List<IConfigurationStorage.CWellKnownAddress> cWellKnownAddressArray)
	{
		DebugLog.debug(this, "IConfigurationStorageLoadWellKnownIpAddressArray", new Object[0]);
		SettingsStore settingsStore = getWellKnownSettings(serviceName);
		SettingsStore.SettingsCursor cursor = settingsStore.openCursor();
		// Same scheme as the proxy list, but each entry holds only a port and an address, read
		// from the store for the given service.
		while((cursor.has("prt")) && (cursor.has("ip")))
		{
			IConfigurationStorage.CWellKnownAddress ca = new IConfigurationStorage.CWellKnownAddress();
			if(password.length == 0)
			{
				ca.iPortNr = cursor.getInt("prt");
				ca.sIpAddress = cursor.getString("ip");
			}
			else
			{
				ca.iPortNr = cursor.getInt(password, "prt");
				ca.sIpAddress = cursor.getString(password, "ip");
			}
			cWellKnownAddressArray.add(ca);
			cursor.next();
		}
		return true;
	}

	@Override
	public boolean IConfigurationStorageSettingGet(byte[] password, IConfigurationStorage.CSetting cSetting)
	{
		boolean exists = true;
		DebugLog.debug(this, "IConfigurationStorageSettingGet - cSetting.sKey=%s", new Object[] { cSetting.sKey });
		// The general store is checked before the phone store, so a key present in both reads the
		// general value.
		if(this.wellKnownSettings.contains(cSetting.sKey))
		{
			if(password.length == 0)
				cSetting.sValue = this.wellKnownSettings.getString(cSetting.sKey);
			else
				cSetting.sValue = this.wellKnownSettings.getString(password, cSetting.sKey);
		}
		else if(this.phoneSettings.contains(cSetting.sKey))
		{
			if(password.length == 0)
				cSetting.sValue = this.phoneSettings.getString(cSetting.sKey);
			else
				cSetting.sValue = this.phoneSettings.getString(password, cSetting.sKey);
		}
		else
		{
			exists = false;
		}
		// When neither store has the key, sValue keeps whatever the caller passed unless it was
		// null; e.g. an absent key with sValue "x" returns false and leaves "x".
		if(cSetting.sValue == null)
			cSetting.sValue = "";
		return exists;
	}

	@Override
	public void IConfigurationStorageSettingSet(byte[] password, IConfigurationStorage.CSetting cSetting)
	{
		DebugLog.debug(this, "IConfigurationStorageSettingSet - cSetting.sKey='%s', cSetting.sValue='%s'", new Object[] {cSetting.sKey, cSetting.sValue});
		if(password.length == 0)
		{
			// Writes go only to the general store, which IConfigurationStorageSettingGet also
			// checks first.
			this.wellKnownSettings.putString(cSetting.sKey, cSetting.sValue);
		}
		else
		{
			this.wellKnownSettings.putString(password, cSetting.sKey, cSetting.sValue);
		}
	}

	@Override
	public void IConfigurationStorageStoreClientSettings(String[] key, int[] type, String[] value)
	{
		DebugLog.enter();
		try
		{
			if(this.phoneSettings != null)
			{
				for(int i = 0; i < key.length; i++)
				{
					try
					{
						// Type codes: 0 stores a boolean as 1 or 0, 1 an int and 2 a string.
						// Boolean.parseBoolean treats anything but "true" in any case as false, so
						// "yes" is stored as 0.
						switch(type[i])
						{
							case 0:
								this.phoneSettings.putInt(key[i], Boolean.parseBoolean(value[i]) ? 1 : 0);
								break;
							case 1:
								this.phoneSettings.putInt(key[i], Integer.parseInt(value[i]));
								break;
							case 2:
								this.phoneSettings.putString(key[i], value[i]);
								break;
							default:
								DebugLog.debug(this, "Could not determine type for setting: %s (Value %s)", new Object[] { key[i], value[i] });
						}
					}
					catch(Exception e)
					{
						// A value that fails to parse, such as "abc" for type 1, is logged and
						// skipped; the remaining entries are still stored.
						DebugLog.debug(this, "Could not convert type for setting: %s (Value %s)", new Object[] {key[i], value[i] });
					}
				}
			}
		}
		finally
		{
			DebugLog.leave();
		}
	}

	@Override
	public void IConfigurationStorageStoreProxyIpAddressArray(byte[] password, IConfigurationStorage.CProxyAddress[] cProxyAddressArray)
	{
		DebugLog.debug(this, "IConfigurationStorageStoreProxyIpAddressArray", new Object[0]);
		SettingsStore.SettingsCursor cursor = this.proxySettings.openCursor();
		// reset() is called before writing, and each entry is advanced with next(). The load loop reads
		// the same per-entry fields in the same order.
		cursor.reset();
		for(IConfigurationStorage.CProxyAddress ca : cProxyAddressArray)
		{
			if(password.length == 0)
			{
				cursor.putInt("prt", ca.iPortNr);
				cursor.putString("ip", ca.sIpAddress);
				cursor.putString("ssl", ca.sSslServiceName);
			}
			else
			{
				cursor.putInt(password, "prt", ca.iPortNr);
				cursor.putString(password, "ip", ca.sIpAddress);
				cursor.putString(password, "ssl", ca.sSslServiceName);
			}
			cursor.next();
		}
	}

	@Override
	public boolean IConfigurationStorageStoreUserAccount(byte[] password, IConfigurationStorage.CAccount cAccount)
	{
		DebugLog.enter();
		try
		{
			DebugLog.debug(this, "cAccount.sUserName=%s", new Object[] { cAccount.sUserName});
			// The same empty-or-not password choice has to be made when reading back in
			// IConfigurationStorageGetUserAccount.
			if(password.length == 0)
			{
				this.accountSettings.putString("usr", cAccount.sUserName);
				this.accountSettings.putString("pwd", cAccount.sPassword);
			}
			else
			{
				this.accountSettings.putString(password, "usr", cAccount.sUserName);
				this.accountSettings.putString(password, "pwd", cAccount.sPassword);
			} } finally {
			DebugLog.leave();
		}
		return true;
	}

	@Override
	public void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] password, String serviceName, IConfigurationStorage.CWellKnownAddress[] cWellKnownAddressArray)
	{
		DebugLog.debug(this, "IConfigurationStorageStoreWellKnownIpAddressArray", new Object[0]);
		// Written to the per-service store that IConfigurationStorageLoadWellKnownIpAddressArray
		// reads for the same serviceName.
		SettingsStore settingsStore = getWellKnownSettings(serviceName);
		SettingsStore.SettingsCursor cursor = settingsStore.openCursor();
		cursor.reset();
		for(IConfigurationStorage.CWellKnownAddress ca : cWellKnownAddressArray)
		{
			if(password.length == 0)
			{
				cursor.putInt("prt", ca.iPortNr);
				cursor.putString("ip", ca.sIpAddress);
			}
			else
			{
				cursor.putInt(password, "prt", ca.iPortNr);
				cursor.putString(password, "ip", ca.sIpAddress);
			}
			cursor.next();
		}
	}

	public Map<String, Object> getPhoneSettingsMap()
	{
		// Returns null rather than an empty map when the store is absent.
		if(this.phoneSettings != null)
			return this.phoneSettings.getAll();
		return null;
	}

	public Map<String, Object> getUserOverrideMap()
	{
		if(userOverrideSettings != null)
			return userOverrideSettings.getAll();
		return null;
	}

	public Map<String, ?> getAllSettings()
	{
		// Prefixes keep same-named keys from different stores apart, and the TreeMap sorts the
		// result by prefixed key.
		Map<String, Object> allSettings = new TreeMap<>();
		if(this.phoneSettings != null)
		{
			for(Map.Entry<String, ?> entry: this.phoneSettings.getAll().entrySet())
			{
				allSettings.put("PhoneSpecific_" + entry.getKey(), entry
						.getValue());
			}
		}

		if(this.userOverrideSettings != null)
		{
			for(Map.Entry<String, ?> entry: this.userOverrideSettings.getAll()
			                                                         .entrySet())
			{
				allSettings.put("PhoneUserOverride_" + entry.getKey(), entry.getValue());
			}
		}
		if(this.wellKnownSettings != null)
		{
			for(Map.Entry<String, ?> entry: this.wellKnownSettings.getAll()
			                                                      .entrySet())
			{
				allSettings.put("ConfigGeneral_" + entry.getKey(), entry.getValue());
			}
		}
		if(this.accountSettings != null)
		{
			for(Map.Entry<String, ?> entry: this.accountSettings.getAll().entrySet())
			{
				allSettings.put("UserAccount_" + entry.getKey(), entry.getValue());
			}
		}
		if(this.proxySettings != null)
		{
			for(Map.Entry<String, ?> entry: this.proxySettings.getAll().entrySet())
			{
				allSettings.put("ProxyAddresses_" + entry
						.getKey(), entry.getValue());
			}
		}
		// Falls back to BaseActivity.instance when no current activity is set; with neither, the
		// activity preferences are left out.
		Activity activity = BaseActivity.currentActivity;
		if(activity == null)
			activity = BaseActivity.instance;
		if(activity != null)
		{
			// Mode 0 is Context.MODE_PRIVATE; this reads the activity's own preference file.
			SharedPreferences defaultSharedPrefs = activity.getPreferences(0);
			for(Map.Entry<String, ?> entry: defaultSharedPrefs.getAll().entrySet())
			{
				allSettings.put("SharedPref_" + entry.getKey(), entry.getValue());
			}
		}
		if(this.context != null)
		{
			SharedPreferences defaultSharedPrefs = this.context.getSharedPreferences("dycolo", 0);

			for(Map.Entry<String, ?> entry: defaultSharedPrefs.getAll().entrySet())
			{
				allSettings.put("DycoloPreferences_" + entry.getKey(), entry.getValue());
			}
		}
		// The logged copy drops the account username and password keys; the returned map still
		// holds them.
		Map<String, Object> loggedSettings = new TreeMap<>(allSettings);
		loggedSettings.remove("UserAccount_usr");
		loggedSettings.remove("UserAccount_pwd");
		Logger.debug("STOREDSET", "allSettings: [" + allSettings
				.size() + "] " + loggedSettings.toString());

		return allSettings;
	}

	public int getGeneralInt(String key, int defaultValue)
	{
		// defaultValue is used when the store is null and is also passed to the store's own
		// lookup.
		int val = defaultValue;

		if(this.wellKnownSettings != null)
		{
			val = this.wellKnownSettings.getInt(key, defaultValue);
		}

		return val;
	}

	public int toIsoCode(String twoCharCode)
	{
		return Localization.getInstance().TwoCharCodeToIso(twoCharCode);
	}

	public int getPhoneInt(String key, int defaultValue)
	{
		int val = defaultValue;

		if(this.phoneSettings != null)
		{
			val = this.phoneSettings.getInt(key, defaultValue);
		}

		return val;
	}

	public int getUserOverrideInt(String key, int defaultValue)
	{
		DebugLog.enter();
		try
		{
			int val = defaultValue;

			if(this.userOverrideSettings != null)
			{
				val = this.userOverrideSettings.getInt(key, defaultValue);
			}

			return val;
		}
		finally
		{
			DebugLog.leave();
		}
	}

	/**
	 * Pairs with getGeneralInt; nothing is written when the store is null.
	 */
	public void setGeneralInt(String key, int value)
	{
		if(this.wellKnownSettings != null)
		{
			this.wellKnownSettings.putInt(key, value);
		}
	}

	@Override
	public CountryInfo getCountryByCode(int code)
	{
		return this.countryByCode.get(code);
	}

	public void setPhoneInt(String key, int value)
	{
		DebugLog.enter();
		try
		{
			if(this.phoneSettings != null)
			{
				DebugLog.error("Saving NEW PhoneSpecific Setting -> Key: " + key + " value: " + value);

				this.phoneSettings.putInt(key, value);
			}
		}
		finally
		{
			DebugLog.leave();
		}
	}

	@Override
	public void setPhoneString(String key, String value)
	{
		DebugLog.enter();
		try
		{
			if(this.phoneSettings != null)
			{
				DebugLog.error("Saving NEW PhoneSpecific Setting -> Key: " + key + " value: " + value);

				this.wellKnownSettings.putString(key, value);
			}
		}
		finally
		{
			DebugLog.leave();
		}
	}

	public void setUserOverrideInt(String key, int value)
	{
		DebugLog.enter();
		try
		{
			if(this.userOverrideSettings != null)
			{
				this.userOverrideSettings.putInt(key, value);
			}
		}
		finally
		{
			DebugLog.leave();
		}
	}

	@Override
	public void setGeneralBool(String key, boolean value)
	{
		if(this.wellKnownSettings != null)
		{
			// Stored as 1 or 0, so getConfigBool can tell it apart from its -1 missing marker.
			this.wellKnownSettings.putInt(key, value ? 1 : 0);
		}
	}

	/**
	 * Has an empty body, so config events have no effect here.
	 */
	public void onConfigEvent(DialogFactory cVoipConfigDialogArgs) {}

	/** Writes every store to disk now. */
	public void save()
	{
		// Stores are saved in the listed order. Unlike the other methods there is no null check,
		// so every store has to have been created.
		for(SettingsStore store : new SettingsStore[] {accountSettings, proxySettings, wellKnownSettings, phoneSettings, userOverrideSettings})
			store.save();
	}
}
