/*
 * Static checks for connectivity and for the shape of feed URLs. isNetworkAvailable joins the two
 * link checks with a user preference: Wi-Fi always counts, and other networks count only when the
 * preferences allow data connection use. On API 21 and up every network is inspected; below that,
 * the per-type lookup is used.
 */
package app.feed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import app.dortetor.AppPreferences;

public class NetworkUtils {
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// A network counts only if its info exists, it is of Wi-Fi type, and it is both available
		// and connected.
		if(Build.VERSION.SDK_INT >= 21) {
			for (Network network : connectivityManager.getAllNetworks()) {
			    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
			    
			    if(networkInfo != null &&
			    		networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
			    		networkInfo.isAvailable() &&
			    		networkInfo.isConnected())
			        return true;
			}
			
			return false;
		}
		else {
			NetworkInfo	networkInfo;
			
			networkInfo	=	connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			return		(	networkInfo != null
							&&	networkInfo.isConnected());
		}
	}
	
	public static boolean isMobileConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(Build.VERSION.SDK_INT >= 21) {
			for (Network network : connectivityManager.getAllNetworks()) {
			    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
			    
			    // Any connected non-Wi-Fi network counts here, such as Ethernet, not only
			    // cellular.
			    if(networkInfo != null &&
			    		networkInfo.getType() != ConnectivityManager.TYPE_WIFI &&
			    		networkInfo.isAvailable() &&
			    		networkInfo.isConnected())
			        return true;
			}
			
			return false;
		}
		else {
			NetworkInfo	networkInfo;
			
			networkInfo	=	connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
			return		(	networkInfo != null
							&&	networkInfo.isConnected());
		}
	}
	
	public static boolean isNetworkAvailable(Context context) {
		if(NetworkUtils.isWifiConnected(context))
			return true;
		
		if(!AppPreferences.getInstance(context).isDataConnectionUsed()) 
			return false;
		
		return NetworkUtils.isMobileConnected(context);
	}
	
	/**
	 * Checks only the prefix, case-sensitively, and accepts the app's own dortetor scheme and feed
	 * scheme besides http and https.
	 */
	public static boolean isFeedUrl(String s) {
		if(s == null || s.isEmpty())
			return false;
		
		return 	s.startsWith("dortetor://") ||
						s.startsWith("feed://") ||
						s.startsWith("http://") ||
						s.startsWith("https://");
	}

	/**
	 * The ending must match exactly, so a URL ending x5feed.xml?a=1 gives false.
	 */
	public static boolean isX5FeedUrl(String s) {
		if(NetworkUtils.isFeedUrl(s))
			return s.endsWith("x5feedready.xml") || s.endsWith("x5feed.xml");
		else
			return false;
	}
}
