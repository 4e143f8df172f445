/*
 * Launcher activity that opens the store connection at start and keeps what the store reports in
 * static fields. onCreate saves the application context, then initializes the InAppHelper and asks
 * it to load, in that order. Purchase screens started by testInApp report back through
 * onActivityResult to the helper.
 */
package dratanex.slots.millionair;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Slots extends Activity{
	// what the store told the game; the shipped game hands these to its C++ part
	static int loadInAppResult = -1;
	/**
	 * Grows by one entry per reported purchase, either the SKU or ERROR, in arrival order; nothing
	 * here clears it.
	 */
	static final List<String> buyInAppResults = new ArrayList<String>();
	/**
	 * Set in onCreate, so setUserSettingString needs the activity to have been created first.
	 */
	static Context appContext;
	
	InAppHelper inAppHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		inAppHelper = new InAppHelper();
		inAppHelper.init(appContext, this);
		inAppHelper.loadInApp();
	}
	
	public void testInApp(PendingIntent pendingIntent){
		try {
			// Request code 1001 comes back, together with the purchase screen's result, in
			// onActivityResult.
			startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		inAppHelper.onActivityResultLol(requestCode, resultCode, data);
	}
	
	public static void completeLoadInApp(int result){
		Log.e("SLOTS INAPP", "completeLoadInApp " + result);
		loadInAppResult = result;
	}
	
	public static void completeBuyInApp(String sku){
		Log.e("SLOTS INAPP", "completeBuyInApp " + sku);
		buyInAppResults.add(sku);
	}
	
	public static void setUserSettingString(String key, String value){
		Log.e("SLOTS INAPP", "setUserSettingString " + key + " " + value);
		appContext.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
}
