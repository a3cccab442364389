package com.ralvavan.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ralvavan.utils.crypto.MD5;

import java.util.List;
import java.util.UUID;

/**
 * Utilities class to get some device information
 * 
 */
public class DeviceUtils
{
	/**
	 * The cached ID is stored in this private preferences file under PREF_DEVICE_ID_KEY, so later
	 * calls and later runs return the same value.
	 */
	private static final String PREF_NAME = "AFDeviceUtilsData";
	private static final String PREF_DEVICE_ID_KEY = "deviceID";

	/**
	 * Shared by getHardwareDeviceID and getRandomUUID. Whichever method runs first fixes the
	 * value, and after that both methods return it.
	 */
	private static String universalDeviceID = null;
	
	/**
	 * Get the density of the device
	 * @param context
	 * @return The density, in <b>dpi</b>
	 */
	public static int getDensity(Context context)
	{
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * Get the display size.
	 * @param context
	 * @return The coordinates of the full size in a {@link Point} object
	 */
	@SuppressWarnings("deprecation")
	public static Point getDisplaySize(Context context)
	{
		Point displaySize = new Point();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		Display display = wm.getDefaultDisplay();
		// Display.getSize only exists from API 13 on. Older devices fall back to the separate
		// width and height getters.
		if (Build.VERSION.SDK_INT < 13)
		{
			displaySize.x = display.getWidth();  // deprecated
			displaySize.y = display.getHeight();  // deprecated
		}
		else
			display.getSize(displaySize);
		return displaySize;		
	}
	
	/**
	 * Get the screen's size in PIXEL
	 * @param context
	 * @return a {@link Rect} which represent the pixel size.
	 */
	@Deprecated
	public static Rect getScreenPixelSize(Context context)
	{
		return new Rect(0, 0, context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
	}
	
	/**
	 * Get the screen's size in <b>INCHES</b>
	 * @param context
	 * @return The diagonal size, in inches
	 */
	public static float getDeviceDiagonalInches(Context context)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		
	    int widthPixels = dm.widthPixels;
	    int heightPixels = dm.heightPixels;
	    float widthDpi = dm.xdpi;
	    float heightDpi = dm.ydpi;
	    // Each axis is divided by its own dpi. For example, 1080 px at 480 xdpi is 2.25 in, 1920
	    // px at 480 ydpi is 4 in, and the diagonal is about 4.59 in.
	    float widthInches = widthPixels / widthDpi;
	    float heightInches = heightPixels / heightDpi;
	    return (float) Math.sqrt(heightInches * heightInches + widthInches * widthInches);
	}
	
	/**
	 * Get the MAC address of the wifi's devices
	 * @param context
	 * @return The MAC address
	 */
	public static String getWifiMacAdress(Context context)
	{
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getMacAddress();
	}	
	
	/**
	 * Get the telephony id of the device
	 * @param context
	 * @return the telephony id, <b>or null if no telephony hardware is present</b>
	 */
	public static String getTelephonyDeviceID(Context context)
	{
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}
	
	/**
	 * Get a hardware ID, based on the Telephony ID, or on the MAC address if there is no Telephony ID
	 * <b>Will return null if Wifi hardware and Telephony hardware are not present.</b><br>
	 * The result will be stored as SharedPreferences in order to always return the same result
	 * @param context
	 * @return The hexadecimal String of the MD5 hash, null if we can't get details
	 */
	public static String getHardwareDeviceID(Context context)
	{
		// The preference is read only when the in-memory value is empty. A value loaded here can
		// be one written by getRandomUUID, and then it is returned unhashed.
		if(universalDeviceID == null)
		{
			SharedPreferences storedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			universalDeviceID = storedPrefs.getString(PREF_DEVICE_ID_KEY, null);
		} 
		
		if (universalDeviceID == null)
		{
			String telephonyId = DeviceUtils.getTelephonyDeviceID(context);
			// Empty and null IDs are both treated as absent, so the code falls through to the MAC
			// address.
			if (telephonyId != null && !telephonyId.contentEquals(""))
				universalDeviceID = new String(MD5.getHashString(telephonyId));

			if (universalDeviceID == null)
			{
				String macAddress = DeviceUtils.getWifiMacAdress(context);
				if (macAddress != null && !macAddress.contentEquals(""))
					universalDeviceID = new String(MD5.getHashString(macAddress));
				else // this device don't have any identifiant
					universalDeviceID = null;
			}

			// Nothing is persisted when both sources fail. The next call then tries the hardware
			// lookup again, and it also leaves the field null for getRandomUUID to fill.
			if ( universalDeviceID != null)
			{
				SharedPreferences storedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = storedPrefs.edit();
				editor.putString(PREF_DEVICE_ID_KEY, universalDeviceID);
				// commit writes synchronously on the calling thread, so the ID is on disk before
				// this method returns.
				editor.commit();
			}
		}
		return universalDeviceID;
	}

	/**
	 * Return a random UUID and store it as sharedpreferences, or return the stored one<br>
	 * Use {@link #getHardwareDeviceID(Context)} to get a better result, but use this in last choice only
	 * @param context
	 * @return a random String uuid
	 */
	public static String getRandomUUID(Context context)
	{
		if(universalDeviceID == null)
		{
			SharedPreferences storedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			universalDeviceID = storedPrefs.getString(PREF_DEVICE_ID_KEY, null);
		} 
		
		if (universalDeviceID == null)
		{
			// A new random value is generated only when nothing is cached in memory or in
			// preferences. It is then persisted so every later call returns the same ID.
			universalDeviceID = UUID.randomUUID().toString();
			SharedPreferences storedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = storedPrefs.edit();
			editor.putString(PREF_DEVICE_ID_KEY, universalDeviceID);
			editor.commit();
		}
		return universalDeviceID;
	}

	/**
	 * Get a unique id based on the hardware and the system of the device<br>
	 * Will call {@link #getHardwareDeviceID(Context)}, and if if returns null, will call {@link #getRandomUUID(Context)}.
	 * Use this to be sure that you'll have a result.
	 * 
	 * @param context
	 * @return the unique id of the device
	 */
	public static String getOpenUDID(Context context)
	{
		// If the hardware ID is null, the random UUID is generated and cached. From then on,
		// getHardwareDeviceID also returns that UUID.
		String hardwareUniqueUUID = getHardwareDeviceID(context);
		if (hardwareUniqueUUID == null)
			return getRandomUUID(context);
		else
			return hardwareUniqueUUID;
	}

	/**
	 * Try to fetch the sharedPreferences of an other app, if accessible
	 * @param context
	 * @param packageNameWanted Fetch the sharedPreferences of the first app starting by this packageName
	 * @param sharedPrefsName Name of the sharedPreferences to open
	 * @return A readable SharedPreferences if present and reachable, null otherwise
	 */
	@SuppressWarnings("deprecation")
	public static SharedPreferences getReadableSharedPrefs(Context context, String packageNameWanted, String sharedPrefsName)
	{
		SharedPreferences prefs = null;

		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(0);
		// The loop stops at the first matching package whose preferences could be opened. Packages
		// that throw NameNotFoundException are skipped, and the search continues.
		for ( int i = 0; prefs == null && i < apps.size(); i++)
		{
			// This is a prefix match, so "com.foo" also matches "com.foobar". Which match wins
			// depends on the order returned by getInstalledApplications.
			if (apps.get(i).packageName.startsWith(packageNameWanted))
			{
				// Try to get store access for the other package into shared prefs
				try
				{
					Context otherContext = context.createPackageContext(apps.get(i).packageName, Context.CONTEXT_INCLUDE_CODE);
					prefs = otherContext.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
				} catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				} catch (SecurityException e)
				{
					e.printStackTrace();
				}
			}
		}

		return prefs;
	}
	
	/**
	 * Return the device type
	 * @param context
	 * @return {@link DeviceType}
	 */
	@SuppressLint("NewApi")
	public static DeviceType getDeviceType(Context context)
	{
		DeviceType deviceType = DeviceType.PHONE;
		
		// Below honeycomb
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			deviceType = DeviceType.PHONE;			
		}
		// Ice cream sandwich and below (without ICS)
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			deviceType = DeviceType.TABLET;
		}
		else
		{
			// From Ice cream sandwich
			Configuration config = context.getResources().getConfiguration();
			// Thresholds are 600 dp and up for TABLET, 480 to 599 dp for TWENNER_TABLET, and below
			// 480 dp for PHONE.
			if (config.smallestScreenWidthDp >= 600)
				deviceType = DeviceType.TABLET;
			else if (config.smallestScreenWidthDp >= 480)
				deviceType = DeviceType.TWENNER_TABLET;
			else
				deviceType = DeviceType.PHONE;
		}
				
		return deviceType;		
	}
	
	/**
	 * If the app run on phone (i.e non tablet)
	 * @param context
	 * @return True if the app run on phone (i.e non tablet)
	 */
	@SuppressLint("NewApi")
	public static boolean isPhone(Context context)
	{
		// TWENNER_TABLET counts as non-phone here.
		return getDeviceType(context) == DeviceType.PHONE;
	}
	
	/**
	 * Get the smallest screen width in DP
	 * @param context
	 * @return The smallest screen width, in dp
	 */
	public static int getSmallestScreenWithDP(Context context)
	{
		// -1 is only an initial value. Both branches overwrite it.
		int smallestWidthInDP = -1;
		// Below API 13
		if (Build.VERSION.SDK_INT < 13)
		{
			Point displaySize = getDisplaySize(context);
			smallestWidthInDP = Pixels.convertPixelsToDips(context, Math.min(displaySize.x, displaySize.y));
		}
		else
		{
			smallestWidthInDP = context.getResources().getConfiguration().smallestScreenWidthDp;
		}
		return smallestWidthInDP;
	}
	
	/**
	 * Check if the device is in portrait orientation
	 * @param context
	 * @return True if the device is in portrait mode
	 */
	@SuppressWarnings("deprecation")
	public static boolean isInPortrait(Context context)
	{		
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
	/**
	 * 
	 * Type of the device
	 *
	 */
	public static enum DeviceType 
	{
		NONE(-1), PHONE(0), TABLET(1), TWENNER_TABLET(2);
		
		private int _type;
		private DeviceType(int type)
		{
			_type = type;
		}
		
		@Override
		public String toString()
		{
			String type = "None";
			// Only PHONE and TABLET have their own text. NONE and TWENNER_TABLET both print
			// "None".
			switch (_type)
			{
				case 0:
					type = "Phone";
					break;
				case 1:
					type = "Tablet";
					break;
			}
			return type;
		}
	}
}
