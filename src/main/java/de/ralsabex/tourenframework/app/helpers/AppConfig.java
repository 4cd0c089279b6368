/*
 * Reads appconfig.plist from assets as a dictionary and parses it again on every get call. If a
 * parse fails, the static field keeps the result of the last successful parse, which is null
 * before any success.
 */
package de.ralsabex.tourenframework.app.helpers;

import android.content.Context;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.Map;

public class AppConfig {
	
	private static NSDictionary dict;
	
	public static Map<String, NSObject> get(Context ctx) {
		try (InputStream in = ctx.getAssets().open("appconfig.plist")) {
			dict = (NSDictionary)PropertyListParser.parse(in);
		} catch (Exception e) {
			Log.e(AppConfig.class.getSimpleName(), "Error parsing appconfig.plist", e);
			assert false;
		}
		
		return dict;
	}
	
	public static String getAdditionalResourcesWebserverPath(Context ctx) {
		// The value must be an NSString. A missing key yields null, which the assert catches only
		// when assertions are enabled.
		NSString s = (NSString)AppConfig.get(ctx).get("additionalResourcesWebserverPath");
		assert s != null;
		return s.toString();
	}
}
