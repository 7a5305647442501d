/*
 * Gathers app, device, network and location facts from Android system services and package
 * metadata, checks most reads against a permission first, and packs the results into JSONObject
 * groups. The four get*Info methods are the entry points: each calls the single-fact getters and
 * puts their results under short keys. Most getters return "" or null instead of throwing when a
 * context, permission or value is missing, and log the cause through TestinLog. The typed
 * preference setters and getters share one private file, the setters write while holding
 * TestinConstants.saveOnlineConfigMutex, and isSilence reads two of those stored values to decide
 * whether a silence window has run out.
 */
package com.testin.commplatform.util;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.testin.commplatform.entry.LocationInfo;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公共类
 */
public class TestinUtils {

	/**
	 * @Description: 获取当前系统时间
	 * @return 返回时间戳
	 */
	public static String getTime() {
		
		// Formats the current moment in the default time zone with a 24-hour clock and second
		// resolution; a new formatter is built on each call because SimpleDateFormat instances are
		// not thread-safe.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return f.format(new Date());
	}
	
	/**
	 * @param context
	 * @return appkey
	 * @Description: 返回用户的appkey
	 */
	public static String getAppKey(Context context) {
		// A null context returns "" before any PackageManager call is made.
		if (context == null) {
			return "";
		}
		try {
			PackageManager packageManager = context.getPackageManager();
			// GET_META_DATA is required, because without it the metaData bundle of the returned
			// ApplicationInfo is not filled from the manifest's meta-data entries.
			ApplicationInfo applicationInfo = packageManager
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (applicationInfo == null) {
				return "";
			}

			// If the manifest has no meta-data at all, metaData is null and this call throws, and
			// the catch below turns that into "". A key written as a number in the manifest is
			// stored as a number, so getString yields null and the null branch returns "".
			String tts_appkey = applicationInfo.metaData.getString("TTS_APPKEY");
			if (tts_appkey == null) {
				TestinLog.e("TestAgent", "Could not read TTS_APPKEY meta-data from AndroidManifest.xml.");
				return "";
			}
			return tts_appkey;

		} catch (Exception e) {
			// Covers both a package name the PackageManager cannot find and a null metaData
			// bundle; in each case the method falls through to the final "".
			TestinLog.e("TestAgent", "Could not read TTS_APPKEY meta-data from AndroidManifest.xml.", e);
		}
		return "";

	}

	/**
	 * @param context
	 * @return channel
	 * @Description: 返回用户的渠道名
	 */
	public static String getChannel(Context context) {
		if (context == null) {
			return "";
		}
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (applicationInfo == null) {
				return "";
			}

			// Follows the same rules as getAppKey: a missing bundle, a missing key or a non-string
			// value all end in "".
			String tts_channel = applicationInfo.metaData.getString("TTS_CHANNEL");
			if (tts_channel == null) {
				TestinLog.e("TestAgent", "Could not read TTS_CHANNEL meta-data from AndroidManifest.xml.");
				return "";
			}
			return tts_channel;

		} catch (Exception e) {
			TestinLog.e("TestAgent", "Could not read TTS_CHANNEL meta-data from AndroidManifest.xml.", e);
		}
		return "";

	}

	/**
	 * @param context
	 * @return curversion
	 * @Description: 返回软件版本号
	 */
	public static String getCurVersion(Context context) {
		String curversion = "";
		try {
			// A null context throws inside the try, so the catch logs it and the method returns
			// the initial "".
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			curversion = pi.versionName;
			// versionName is null when the manifest sets none; both null and an empty name map to
			// "".
			if (curversion != null && curversion.length() > 0) {
				return curversion;
			} else {
				return "";
			}
		} catch (Exception e) {
			TestinLog.e("TestAgent","VersionInfo get failed" , e);
		}
		return curversion;
		
	}

	/**
	 * @param context
	 * @return osVersion
	 * @Description: 返回手机系统版本号
	 */
	public static String getOsVersion(Context context) {
		String osVersion = "";
		// Reading the release string is gated on READ_PHONE_STATE through checkPhoneState, and
		// without that permission the method returns null rather than "". getSdkVersion is its
		// exact complement.
		if (checkPhoneState(context)) {
			osVersion = android.os.Build.VERSION.RELEASE;
			return osVersion;

		} else {
			TestinLog.e("TestAgent","OsVersion get failed");
			return null;
		}
	}

	/**
	 * @param context
	 * @return model
	 * @Description: 返回手机的型号
	 */
	public static String getModel(Context context) {
		String model = "";
		String brand = "";
		if (checkPhoneState(context)) {
			brand = android.os.Build.BRAND;
			model = android.os.Build.MODEL;
			// Joins brand and model with a slash, so brand B and model M give "B/M".
			model = brand + "/" + model;
			return model;
		} else {
			TestinLog.e("TestAgent","model get failed");
			return null;
		}
	}

	/**
	 * @param context
	 * @return res
	 * @Description: 返回手机屏幕分辨率
	 */
	public static String getDisplay(Context context) {
		String res = "";
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// The display size is also gated on READ_PHONE_STATE; without it the method returns null,
		// although the WindowManager was already fetched.
		if (checkPhoneState(context)) {
			wm.getDefaultDisplay().getMetrics(dm);
			// The shorter side always comes first, so the result does not depend on orientation.
			// Portrait 1080 by 1920 takes this branch and gives "1080x1920", and landscape 1920 by
			// 1080 takes the else branch and also gives "1080x1920". A width of 0 also goes to the
			// else branch and gives "heightx0".
			if(dm.widthPixels>0&&dm.widthPixels<dm.heightPixels){
				res = String.valueOf(dm.widthPixels) + "x" + String.valueOf(dm.heightPixels);
			}else{
				res = String.valueOf(dm.heightPixels) + "x" + String.valueOf(dm.widthPixels);
			}
	
			return res;
		} else {
			TestinLog.e("TestAgent","display get failed");
			return null;
		}
	}

	/**
	 * @param context
	 * @return 重力感应
	 * @Description: 是否有重力感应
	 */
	public static boolean isHaveGravity(Context context) {
		// Returns true whenever a SensorManager object is returned; no particular sensor is looked
		// up.
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE); 
		if (sensorManager == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * @param context
	 * @return 蓝牙
	 * @Description: 是否支持蓝牙功能
	 */
	public static boolean isHavebt(Context context) {
		 // getDefaultAdapter returns null on hardware without Bluetooth, which is the only case
		 // reported as false.
		 BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();   
	        if (mBluetoothAdapter == null) {
				return false;
			} else {
				return true;
			}
	}
	
	/**
	 * @param context
	 * @return wifi
	 * @Description: 是否支持wifi功能
	 */
	public static boolean isWiFiActive(Context inContext) {
		// The permission checked is ACCESS_WIFI_STATE, but the state itself comes from
		// ConnectivityManager.
		if (checkPermissions(inContext, "android.permission.ACCESS_WIFI_STATE")) {
			Context context = inContext.getApplicationContext();
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        if (connectivity != null) {
	            NetworkInfo[] info = connectivity.getAllNetworkInfo();
	            if (info != null) {
	                for (int i = 0; i < info.length; i++) {
	                    // Scans every known network and returns true at the first one whose type
	                    // name is "WIFI" and which is connected; a Wi-Fi network that is only
	                    // available does not count.
	                    if (info[i].getTypeName().equals("WIFI") && info[i].isConnected()) {
	                        return true;
	                    }
	                }
	            }
	        }
	        return false;
			
		} else {
			TestinLog.e("TestAgent","lost--->android.permission.ACCESS_WIFI_STATE");
			return false;
		}
		
	}
	
	/**
	 * @param context
	 * @return gps
	 * @Description: 是否有gps的功能
	 */
	public static boolean isHaveGps(Context context){
		// Returns true whenever a LocationManager object is returned; it does not check whether
		// any provider is enabled.
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * @param context
	 * @return macAddress
	 * @Description: 返回设备的mac地址
	 */
	public static String getMacAddress(Context context) {

		if (context == null) {
			return "";
		}
		
		// ACCESS_WIFI_STATE is required; the string from WifiInfo is passed back as returned,
		// while a missing WifiInfo gives "".
		if (checkPermissions(context, "android.permission.ACCESS_WIFI_STATE")) {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();

			if (info != null) {
				return info.getMacAddress();
			} else {
				TestinLog.e("TestAgent","mac is null");
				return "";
			}
		
			
		} else {
			TestinLog.e("TestAgent","lost----->android.permission.ACCESS_WIFI_STATE");
			return "";
		}
		
	}

	/**
	 * @param context
	 * @return deviceID
	 * @Description: 返回手机的imei
	 */
	public static String getDeviceID(Context context) {
		if (context == null) {
			return "";
		}
		if (checkPermissions(context, "android.permission.READ_PHONE_STATE")) {
			String deviceId = "";
			// checkPhoneState tests the same READ_PHONE_STATE permission that was just checked, so
			// inside this branch it holds and the TelephonyManager is queried.
			if (checkPhoneState(context)) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getDeviceId();
			}
			// A null id from TelephonyManager maps to "", so callers get either the id or an empty
			// string.
			if (deviceId != null) {
				TestinLog.i("TestAgent","deviceId:" + deviceId);
				return deviceId;
			} else {
				TestinLog.e("TestAgent","deviceId is null");
				return "";
			}
		}else {
			TestinLog.e("TestAgent","lost----->android.permission.READ_PHONE_STATE");
			return "";
		}
		
	}
	
	/**
	 * @param context
	 * @return true
	 * @Description: 网络类型是否是wifi网络
	 */
	public static boolean currentNoteworkTypeIsWIFI(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the active network counts; with no active network the result is false.
		if(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI){
			return true;
		}
		return false;
	}
	
	/**
	 * @param context
	 * @return true
	 * @Description: 网络类型是否是移动网络
	 */
	public static boolean currentNoteworkTypeIsMOBILE(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The same test as the Wi-Fi variant, made against TYPE_MOBILE.
		if(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE){
			return true;
		}
		return false;
	}
	
	/**
	 * @param context
	 * @return false
	 * @Description: 返回网络类型，wifi或者移动网络
	 */
	public static String getNetWorkType(Context context) {
		if (context == null) {
			return "";
		}
		// Requires an active and available network first, and isNetworkAvailable in turn requires
		// the INTERNET permission.
		if(!isNetworkAvailable(context)){
			return "";
		}
		String net_type = "";
		if (checkPermissions(context, "android.permission.ACCESS_NETWORK_STATE") &&
				checkPermissions(context, "android.permission.READ_PHONE_STATE")) {
			if (checkPhoneState(context)) {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				net_type = String.valueOf(cm.getActiveNetworkInfo().getType());
				// The result is "connectivityType/telephonyType" in decimal. For example, Wi-Fi
				// (TYPE_WIFI, 1) with the radio reporting LTE (13) gives "1/13".
				net_type = net_type + "/" + getNetworkType(context);
			}
			
			// Any value built above has at least three characters, such as "0/0", so only the
			// untouched "" fails this test.
			if (net_type != null && net_type.length() >1) {
				return net_type;
			}else {
				TestinLog.e("TestAgent","net_type is null");
				return "";
			}
			
		}else {
			// Reached when either ACCESS_NETWORK_STATE or READ_PHONE_STATE is missing, even though
			// the log names only the first.
			TestinLog.e("TestAgent","lost----->android.permission.ACCESS_NETWORK_STATE");
			return "";
		}
		
		
	}

	/**
	 * @return true
	 * @Description: 返回手机运营商network Operator
	 */
	public static String getNoteworkOperator(Context context) {
		if (context == null) {
			return "";
		}
		if (checkPermissions(context, "android.permission.READ_PHONE_STATE")) {
			String operator = "";
			if( checkPhoneState(context) ) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// The operator is read only when the SIM reports SIM_STATE_READY, and it is the
				// MCC+MNC digit string from getSimOperator. With no SIM, or a locked one, the
				// result stays "".
				if( TelephonyManager.SIM_STATE_READY == tm.getSimState() ){
					operator = tm.getSimOperator();
				}
			}
			if( operator != null ){
				return operator;
			}else {
				TestinLog.e("TestAgent","operator is null");
				return "";
			}
			
		}else {
			TestinLog.e("TestAgent","lost----->android.permission.READ_PHONE_STATE");
			return "";
		}
		
	}

	/**
	 * @param  context
	 * @return retApn
	 * @Description: 返回接入点
	 */
	public static String getApnName(Context context) {
	
    	if (checkPermissions(context, "android.permission.INTERNET")) {
    		ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo info = cManager.getActiveNetworkInfo();
    		// With no active network, or one that is not available, the method logs and returns
    		// "".
    		if ((info != null) && info.isAvailable()) {
    			String retApn = "";
    			int nType = info.getType();
    			if (nType == ConnectivityManager.TYPE_MOBILE) {
    				// A mobile connection whose extra info is "cmnet", compared
    				// case-insensitively, maps to CMNET. Every other mobile connection, one
    				// without extra info too, maps to CMWAP. Connection types other than mobile
    				// and wifi return "".
    				if(info.getExtraInfo() != null && info.getExtraInfo().toLowerCase().equals("cmnet")){
    					retApn = "CMNET";
    				}else{
    					retApn = "CMWAP";
    				}
    			} else if (nType == ConnectivityManager.TYPE_WIFI) {
    				retApn = "WIFI";
    			}
    			
    			return retApn;
    		}else {
    			TestinLog.e("TestAgent","Network error");
    			return "";
    		}
    		
    	}else {
    		TestinLog.e("TestAgent","lost----> android.permission.INTERNET");
    		return "";
    	}
		
	}
	
	/**
	 * @param context, mUseLocationService
	 * @return latitudeAndLongitude
	 * @Description: 返回当前所处地理位置的经度和纬度
	 */	
    public static LocationInfo getLatitudeAndLongitude(Context context, boolean mUseLocationService) {

    	LocationInfo latitudeAndLongitude = new LocationInfo();
    	// With mUseLocationService false, or with neither the fine nor the coarse location
    	// permission, both fields are set to "".
    	if( mUseLocationService && (checkPermissions(context, "android.permission.ACCESS_FINE_LOCATION")
    			|| checkPermissions(context, "android.permission.ACCESS_COARSE_LOCATION")) ){
    		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        	// getAllProviders also lists disabled providers. getLastKnownLocation only returns a
        	// cached fix and never starts a new location request.
        	List<String> matchingProviders = locationManager.getAllProviders();   
        	// The first provider in the list with a last known fix gives both fields. If none
        	// has one, both fields end up empty.
        	for (String provider : matchingProviders) {  
                Location location = locationManager.getLastKnownLocation(provider);  
                if (location != null) {  
                	// Coordinates become strings through double concatenation, so 39.9 becomes
                	// "39.9".
                	latitudeAndLongitude.latitude = location.getLatitude() + "";
            	    latitudeAndLongitude.longitude = location.getLongitude() + "";
            	    break;
                }else {
                	latitudeAndLongitude.latitude = "";
            	    latitudeAndLongitude.longitude = "";
            	}   
            }
    	}
    	else{
    		latitudeAndLongitude.latitude = "";
    	    latitudeAndLongitude.longitude = "";
    	}
    	return latitudeAndLongitude;
	}

	/**
	 * @param lat and lng
	 * @return country,privance and cityName
	 * @Description: 根据坐标获取城市，省份，国家
	 */	
    public static String[] getCountry(double lat, double lng) {
    
    	// The slots are city, province and country in that order, and each stays "" when no
    	// component matches or any step fails.
    	String[] res = {"","",""};
        String resp = "";
     
        try {
        	// The coordinates are inserted through double-to-string conversion. The request is a
        	// blocking HTTP call made on the calling thread.
        	URL url = new URL(
              "https://maps.googleapis.com/maps/api/geocode/json?latlng="+lat+","+lng+"&sensor=true");
        	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        	conn.setRequestMethod("GET");
        	conn.connect();
        	// The status code is read but not tested. On an error status getInputStream throws,
        	// and the catch returns the three empty strings.
        	conn.getResponseCode();
	     	
			InputStream in = conn.getInputStream();
			
	        InputStreamReader reader = new InputStreamReader(in);
	        char[] tmp = new char[256];
	        int len = 0;
	
	        // Reads 256 characters at a time and appends each chunk until read returns -1 at the
	        // end of the stream.
	        while ((len = reader.read(tmp))!=-1) {
	        	resp += (new String(tmp, 0, len));
	        }
	        in.close();
	        conn.disconnect();
	        
	        JSONObject resultObj = new JSONObject(resp);
	        JSONArray resultArr = resultObj.getJSONArray("results");
	        // Only the first result is used, and an empty "results" array makes getJSONObject(0)
	        // throw a JSONException that ends in the empty result.
	        JSONObject firstResult = resultArr.getJSONObject(0);
	        JSONArray components = firstResult.getJSONArray("address_components");
	        for (int i=0; i<components.length(); i++) {
	            // getString on the "types" array returns its JSON text, so contains is a substring
	            // test. For example, ["locality","political"] matches "locality". Because of the
	            // else-if chain, a component that matches locality is not tested for the other
	            // two, and a later match overwrites an earlier one in the same slot.
	            String types = components.getJSONObject(i).getString("types");
	            if (types.contains("locality"))
	            	res[0] = components.getJSONObject(i).getString("long_name");
	            else if (types.contains("administrative_area_level_1"))
	            	res[1] = components.getJSONObject(i).getString("long_name");
	            else if (types.contains("country"))
	            	res[2] = components.getJSONObject(i).getString("long_name");
	        }
        }
		catch (Exception e) {
			// Every failure is logged here and swallowed, so the method always returns the
			// three-slot array.
			e.printStackTrace();
        }
        
        return res; 
    }
    
    /**
	 * @param context,permissionName
	 * @return checkPermissionResult
	 * @Description: 判断是否有申请权限
	 */
    public static boolean checkPermissions(Context context, String permissionName){
      PackageManager pm = context.getPackageManager();
      // Asks the PackageManager whether this app's own package holds the named permission, and
      // returns true only for PERMISSION_GRANTED.
      if (PackageManager.PERMISSION_GRANTED == 
         pm.checkPermission(permissionName, context.getPackageName())){
        return true;
      }
      return false;
    }
    
    public static boolean isNetworkAvailable(Context context) {
    	if (checkPermissions(context, "android.permission.INTERNET")) {
    		ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo info = cManager.getActiveNetworkInfo();

    		// Returns true only when the INTERNET permission is held and the active network exists
    		// and reports isAvailable.
    		if ((info != null) && info.isAvailable()) {
    			return true;
    		}else {
    			TestinLog.e("TestAgent","judge network available error");
    			return false;
    		}
    		
    	}else {
    		TestinLog.e("TestAgent","lost----> android.permission.INTERNET");
    		return false;
    	}	
    } 
   
    /**
     * 获取当前的activity
     */
    public static String getActivityName(Context context){ 
    	if (context==null) {
			return "";
		}
		ActivityManager am = (ActivityManager) context .getSystemService(Context.ACTIVITY_SERVICE); 
		if (checkPermissions(context, "android.permission.GET_TASKS")) {
			// Takes the top activity of the first running task. getShortClassName drops the
			// package prefix when the class lives in the package, giving names such as
			// ".MainActivity".
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity; 
			return cn.getShortClassName(); 
		} else {
			TestinLog.e("TestAgent","android.permission.GET_TASKS");
			return "";
		}
    
	}
   
    /**
     * 获取当前的activity的PackageName
     */
    public static String getPackageName(Context context){ 
    	// Has no null-context guard, and returns null rather than "" when GET_TASKS is missing.
    	ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
    	if (checkPermissions(context, "android.permission.GET_TASKS")) {
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity; 
			return cn.getPackageName(); 
		} else {
			TestinLog.e("TestAgent","android.permission.GET_TASKS");
		}
		return null;
	}
    
    /**
	 * @param context
	 * @return
	 * @Description: 是否有电话状态的权限
	 */
    public static boolean checkPhoneState(Context context){
    	PackageManager pm = context.getPackageManager();
    	// Does the same test as checkPermissions, fixed to READ_PHONE_STATE.
    	if (PackageManager.PERMISSION_GRANTED != 
        	    pm.checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName())) {
    		return false;
    	}
    	return true;
    }
    
	/**
	 * @param context
	 * @return
	 * @Description: 获取手机操作系统版本号，仅在没有电话状态权限时返回
	 */
    public static String getSdkVersion(Context context) {
		String osVersion = "";
		// Returns the release string only when READ_PHONE_STATE is not granted, and null
		// otherwise. Because getOsVersion is the exact opposite, exactly one of the two returns
		// the release for a given context.
		if (!checkPhoneState(context)) {
			osVersion = android.os.Build.VERSION.RELEASE;
			return osVersion;
			
		} else {
			TestinLog.e("TestAgent","OsVerson get failed");
			return null;
		}	
	}
    
    /**
	 * @param 
	 * @return
	 * @Description: 获取手机操作系统自带的networkType
	 */
    public static String getNetworkType(Context context) {
    	TelephonyManager telmanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	// Passes back the raw TelephonyManager network-type constant as a decimal string, which
    	// getNetWorkType uses as the part after the slash.
    	int type = telmanager.getNetworkType();
    	return String.valueOf(type);
    }
    
    /**
   	 * @param context
   	 * @return true
     * @Description: 当前网络是否是wifi网络
     */
    public static boolean isNetworkTypeWifi(Context context) {
    	if (checkPermissions(context, "android.permission.INTERNET")) {
    		ConnectivityManager cManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo info = cManager.getActiveNetworkInfo();

    		// Requires an active, available network whose type name is exactly "WIFI"; every other
    		// case logs and returns false.
    		if ((info != null) && info.isAvailable() && info.getTypeName().equals("WIFI")) {
    			return true;
    		}else {
    			TestinLog.e("TestAgent","Network not wifi");
    			return false;
    		}
    		
    	}else {
    		TestinLog.e("TestAgent","lost----> android.permission.INTERNET");
    		return false;
    	}	
    } 
    
    /**
     * @param context
     * @return
     * @Description: 返回APP基本属性的JSONObject
     */
    public static JSONObject getAppInfo(Context context){
    	
    	JSONObject info = new JSONObject();
		try {
			// None of these three getters returns null, so the object always has the keys key,
			// channel and ver, with "" for anything that could not be read.
			info.put("key", getAppKey(context));
			info.put("channel", getChannel(context));
			info.put("ver", getCurVersion(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        return info;
    }
    
    /**
     * @param context
     * @return
     * @Description: 返回设备属性的JSONObject
     */
    public static JSONObject getDeviceInfo(Context context){
    	
    	JSONObject info = new JSONObject();
		try {
			info.put("os", "android");
			// getOsVersion, getModel and getDisplay return null without READ_PHONE_STATE, and
			// org.json's put removes a key when the value is null. In that case ver, model and res
			// are missing from the object.
			info.put("ver", getOsVersion(context));
			info.put("module", android.os.Build.PRODUCT);
			info.put("model", getModel(context));
			info.put("res", getDisplay(context));
			// The four capability flags are stored as JSON booleans, not strings.
			info.put("gravity", isHaveGravity(context));//传的是boolean
			info.put("bt", isHavebt(context));
			info.put("wifi", isWiFiActive(context));
			info.put("gps", isHaveGps(context));
			info.put("mac", getMacAddress(context));
			info.put("imei", getDeviceID(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        return info;
    }
    
    /**
     * @param context
     * @return
     * @Description: 返回位置属性的JSONObject
     */
    public static JSONObject getLocalInfo(Context context){
    	
    	JSONObject info = new JSONObject();
		try {
			// getLatitudeAndLongitude runs twice, once per field, and each run scans the providers
			// again.
			String lat = getLatitudeAndLongitude(context, true).latitude; 
			String lng = getLatitudeAndLongitude(context, true).longitude;
			// With no location fix, lat is "" and Double.valueOf throws NumberFormatException
			// before any put, so the caught exception leaves the object empty.
			String[] local = getCountry(Double.valueOf(lat), Double.valueOf(lng));
			info.put("country", local[2]);
			info.put("province", local[1]);
			info.put("city", local[0]);
			
			info.put("longitude", lng);
			info.put("latitude", lat);
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
		}
        
        return info;
    }
    
    /**
     * @param context
     * @return
     * @Description: 返回网络属性的JSONObject
     */
    public static JSONObject getNetWorkInfo(Context context){
    	
    	JSONObject info = new JSONObject();
		try {
			// net_type has the "1/13" form built by getNetWorkType, isp_id is the SIM operator
			// digits, and apn is CMNET, CMWAP, WIFI or "".
			info.put("net_type", getNetWorkType(context));
			info.put("isp_id", getNoteworkOperator(context));
			info.put("apn", getApnName(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        return info;
    }
    
    /**
   	 * @param type
   	 * @param value 用户设置值
     * @Description: 保存String设置值
     */
    public static void setStringShared(Context context, String value, String type) {
     
     // All setters and getters share the "tts_shared" file, so a key name means the same thing in
     // every one of them.
     SharedPreferences preferences = context.getSharedPreferences( "tts_shared", Context.MODE_PRIVATE);
     // The shared mutex serialises all three setters. commit writes to disk synchronously before
     // the lock is released.
     synchronized (TestinConstants.saveOnlineConfigMutex) {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString(type, value);
      editor.commit(); // 提交修改
     }
    }
    
    /**
   	 * @param type
     * @Description: 获取String设置值
     */
    public static String getStringShared(Context context, String type) {
     //获取preferences
     SharedPreferences preferences = context.getSharedPreferences( "tts_shared", Context.MODE_PRIVATE);
     // 取得相应的值，如果没有改值，说明还未配置，即使用默认值
     String ret = preferences.getString(type, "");
     return ret;
    }
    
    /**
   	 * @param type
   	 * @param value 用户设置值
     * @Description: 保存Int设置值
     */
    public static void setIntShared(Context context, int value, String type) {
     //获取preferences
     SharedPreferences preferences = context.getSharedPreferences( "tts_shared", Context.MODE_PRIVATE);
     synchronized (TestinConstants.saveOnlineConfigMutex) {
      SharedPreferences.Editor editor = preferences.edit();
      // An int value saved here is read back by getIntShared with a default of 0 for a key that is
      // missing.
      editor.putInt(type, value);
      editor.commit(); // 提交修改
     }
    }
    
    /**
   	 * @param type
     * @Description: 获取Int设置值
     */
    public static int getIntShared(Context context, String type) {
     //获取preferences
     SharedPreferences preferences = context.getSharedPreferences( "tts_shared", Context.MODE_PRIVATE);
     // 取得相应的值，如果没有该值，说明还未配置过，即使用默认值
     int ret = preferences.getInt(type, 0);
     return ret;
    }
 
    /**
   	 * @param type
   	 * @param value 用户设置值
     * @Description: 保存Long设置值
     */
    public static void setLongShared(Context context, Long value, String type) {
     //获取preferences
     SharedPreferences preferences = context.getSharedPreferences( "tts_shared", Context.MODE_PRIVATE);
     synchronized (TestinConstants.saveOnlineConfigMutex) {
      SharedPreferences.Editor editor = preferences.edit();
      // The Long is unboxed here, so a null value throws NullPointerException.
      editor.putLong(type, value);
      editor.commit(); // 提交修改
     }
    }
    
    /**
   	 * @param type
     * @Description: 获取Long设置值
     */
    public static long getLongShared(Context context, String type) {
     //获取preferences
     SharedPreferences preferences = context.getSharedPreferences( "tts_shared", Context.MODE_PRIVATE);
     // A key that has never been written reads as 0L.
     long ret = preferences.getLong(type, 0L);
     return ret;
    }

    /**
     * @Description: 是否沉默
     */
    public static boolean isSilence(Context context) {

    	long curTime = System.currentTimeMillis();
        // This value is subtracted from System.currentTimeMillis, so it has to be stored in epoch
        // milliseconds through setLongShared.
        long silenceTime = TestinUtils.getLongShared(context, "silenceTime");
 	    // The int read is widened to long, and DAY_IN_MILLIS is a long, so the day-count product
 	    // is computed in long arithmetic.
 	    long silence = TestinUtils.getIntShared(context, "silence");
 	    // The stored silence value is a count of days; for example, silence = 3 gives 259200000
 	    // ms. If neither key was ever saved, both read as 0, so any positive current time makes
 	    // this return true.
 	    if(curTime-silenceTime > silence * DateUtils.DAY_IN_MILLIS){
 		    return true;
 	    }
 	    else return false;
	}
}
