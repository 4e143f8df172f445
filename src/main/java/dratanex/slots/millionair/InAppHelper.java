/*
 * Connects the Google Play In-app Billing v3 service to the Cocos2d-x game. init stores the
 * context and the Slots object. loadInApp binds the billing service, and once it connects,
 * loadPrices queries seven product IDs. buyInApp requests a buy intent and hands it to the Slots
 * object. On a successful result, onActivityResultLol calls restoreInApp, which reports every
 * owned item and consumes it. Every outcome reaches the game through
 * Cocos2dxGLSurfaceView.queueEvent, so the Slots callbacks run on the GL thread.
 */
package dratanex.slots.millionair;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppHelper extends Activity{
	/**
	 * Billing service proxy, set in onServiceConnected and cleared on disconnect, so it is null
	 * until binding completes.
	 */
	IInAppBillingService mService;
	ServiceConnection serviceConnection;
	Context context;
	Slots mSlots;
	
	String packageName;
	
	/**
	 * Localized price strings per product, filled by loadPrices; a field stays null if its product
	 * is absent from the details reply.
	 */
	String price12000;
	String price2400000;
	String price252000;
	String price36000;
	String goldwheelPrice;
	String platinumwheelPrice;
	String silverwheelPrice;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Must run before loadInApp, because bindService and every billing call use context and
	 * packageName.
	 */
	public void init(Context appContext, Slots act){
		context = appContext;  
		mSlots = act;
		  
		packageName = context.getPackageName();  
	}
	  
	public void loadInApp(){
		// The connection callback drives the price load, so prices are requested only once the
		// service proxy exists.
		serviceConnection = new ServiceConnection() { 
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				loadPrices();
			}
		};
		Intent serviceIntent =
				new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Android 5.0 and later reject implicit intents in bindService, so the intent is pinned to
		// the Play Store package.
		serviceIntent.setPackage("com.android.vending");
		context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void loadPrices(){
		ArrayList<String> skuList = new ArrayList<String> ();
		skuList.add("12000");
		skuList.add("2400000");
		skuList.add("252000");
		skuList.add("36000");
		skuList.add("goldwheel");
		skuList.add("platinumwheel");
		skuList.add("silverwheel");
		
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		
		try {
			// 3 is the billing API version and "inapp" selects one-time products; a RESPONSE_CODE
			// of 0 means success.
			Bundle skuDetails = mService.getSkuDetails(3, packageName, "inapp", querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
			   ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
			   
			   String priceShop = "";
			   
			   for (String thisResponse : responseList) {
			     JSONObject object = new JSONObject(thisResponse);
			     String sku = object.getString("productId");
			     String price = object.getString("price");
			     Log.e("SLOTS INAPP", sku +" "+ price);
			     
			     // Only the four coin packages go into the shop string, as sku#price% entries in
			     // reply order. For example, 12000 at "$0.99" followed by 36000 at "$1.99" gives
			     // "12000#$0.99%36000#$1.99%", with a trailing %. The wheel products are kept in
			     // fields only.
			     if(sku.equals("12000") ||sku.equals("36000") ||sku.equals("252000") ||sku.equals("2400000")){
			    	 priceShop = priceShop + sku + "#" + price + "%";
			     }
			     
			     if(sku.equals("12000")){
			    	 price12000 = price;
			     }else if(sku.equals("36000")){
			    	 price36000 = price;
			     }else if(sku.equals("252000")){
			    	 price252000 = price;
			     }else if(sku.equals("2400000")){
			    	 price2400000 = price;
			     }else if(sku.equals("silverwheel")){
			    	 silverwheelPrice = price;
			     }else if(sku.equals("goldwheel")){
			    	 goldwheelPrice = price;
			     }else if(sku.equals("platinumwheel")){
			    	 platinumwheelPrice = price;
			     }
			   }	   
			   
			   // Copied into a final local so the Runnable can capture it.
			   final String finalPriceShop = priceShop;
			   // On the GL thread the game gets success flag 1 and then the shop string, stored as
			   // the ALL_inAppSettingsPrice setting.
			   Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					
					@Override
					public void run() {
						Slots.completeLoadInApp(1);
						Slots.setUserSettingString("ALL_inAppSettingsPrice", finalPriceShop);
					}
				});
			} else {
				// A non-zero response code, a remote error or malformed JSON each report 0, with
				// no price string.
				Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					
					@Override
					public void run() {
						Slots.completeLoadInApp(0);
					}
				});
			}
		} catch (RemoteException e) {
			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
				
				@Override
				public void run() {
					Slots.completeLoadInApp(0);
				}
			});
			
			e.printStackTrace();
		} catch (JSONException e) {
			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
				
				@Override
				public void run() {
					Slots.completeLoadInApp(0);
				}
			});
			
			e.printStackTrace(); 
		}
	}
	
	public void buyInApp(String sku){
		Log.e("SLOTS INAPP BUY", sku);
		// Each null precondition is reported as "ERROR" through a queued callback rather than
		// thrown.
		if (mService == null){ 
		    Log.e("SLOTS INAPP", "mService == null");
		    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					
				@Override
				public void run() {
					Slots.completeBuyInApp("ERROR");
				}
			});
		}else if (context == null){
			Log.e("SLOTS INAPP", "mContex == null");  
			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					
				@Override 
				public void run() {
					Slots.completeBuyInApp("ERROR"); 
				} 
			});
		}else{ 
			Bundle buyIntentBundle = null;
			try {
				// The last argument is the developer payload sent with the purchase. On a
				// RemoteException the method logs and returns without queuing a callback.
				buyIntentBundle = mService.getBuyIntent(3, packageName, sku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
			} catch (RemoteException e1) {
				e1.printStackTrace();
				return;
			}
			if(buyIntentBundle == null){
				Log.e("SLOTS INAPP", "buyIntentBundle == null");
				Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					
					@Override
					public void run() {
						Slots.completeBuyInApp("ERROR");
					}
				});
			}else{
				// BUY_INTENT holds the PendingIntent that launches the Play purchase flow.
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				if(pendingIntent == null){
					Log.e("SLOTS INAPP", "pendingIntent == null");
					Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
						
						@Override
						public void run() {
							Slots.completeBuyInApp("ERROR");
						}
					});
					return;
				}
				// The PendingIntent is handed to mSlots.testInApp only when it carries an
				// IntentSender; otherwise the game gets "ERROR".
				if (pendingIntent.getIntentSender() != null){
					mSlots.testInApp(pendingIntent);
				}else{
					Log.e("SLOTS INAPP", "getIntentSender() == null"); 
					Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
						
						@Override
						public void run() {
							Slots.completeBuyInApp("ERROR");
						}
					});
				}
			}
		}
	}
	
	/**
	 * A failed getPurchases call propagates RemoteException to the caller instead of reporting to
	 * the game.
	 */
	public void restoreInApp() throws RemoteException{
		Bundle ownedItems = mService.getPurchases(3, packageName, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
		int response = ownedItems.getInt("RESPONSE_CODE");
		if (response == 0) {
		     ArrayList<String> ownedSkus =
		        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		     ArrayList<String>  purchaseDataList =
		        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		     ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		     ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		  
		     // report each owned item to the game, then consume it
		     for (int i = 0; i < purchaseDataList.size(); ++i) {
		        // ownedSkus and purchaseDataList are indexed together, so entry i of each
		        // describes the same purchase.
		        String purchaseData = purchaseDataList.get(i);
		  
		        JSONObject object = null;
				try {
					object = new JSONObject(purchaseData);
				} catch (JSONException e) {
					Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
						
						@Override
						public void run() {
							Slots.completeBuyInApp("ERROR");
						}
					});
					e.printStackTrace();
				}	
				
				// A parse failure or a missing purchaseToken queues "ERROR", yet the loop still
				// reaches the sku report and consumePurchase for this index.
				String purchaseToken = null;
				if(object != null){
					try {
						purchaseToken = object.getString("purchaseToken");
					} catch (JSONException e) {
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							
							@Override
							public void run() {
								Slots.completeBuyInApp("ERROR");
							}
						});
						e.printStackTrace();
					}
				}else{
					Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
						
						@Override
						public void run() {
							Slots.completeBuyInApp("ERROR");
						}
					});
				}  
		        
		        final String sku = ownedSkus.get(i);
		        // Each owned sku is reported to the game before it is consumed, so a one-time
		        // product can be bought again after this loop.
		        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					
					@Override
					public void run() {
						Slots.completeBuyInApp(sku);
					}
				});
		        
		        mService.consumePurchase(3, packageName, purchaseToken);
		     }
		  }
	}
	
	
	
	public void onActivityResultLol(int requestCode, int resultCode, Intent data) {
	   // Only results for request code 1001 are handled; any other code is ignored.
	   if (requestCode == 1001) {           

	      if (data == null) {
	        return;
	      }      
	           
	      data.getIntExtra("RESPONSE_CODE", 0);
	      String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	      data.getStringExtra("INAPP_DATA_SIGNATURE");
	  
	      // On RESULT_OK, reading productId only checks that the purchase JSON parses. The item
	      // itself is credited by restoreInApp, which reports and consumes every owned item, not
	      // just this one.
	      if (resultCode == RESULT_OK) {
	    	  JSONObject object = null;
				try {
					object = new JSONObject(purchaseData);
					object.getString("productId");
					
					try {
						restoreInApp();
					} catch (RemoteException e) {
						e.printStackTrace();
					}	
					
				} catch (JSONException e) {
					Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
						
						@Override
						public void run() {
							Slots.completeBuyInApp("ERROR");
						}
					});	
				}
	      } else{
	    	  // A cancelled or otherwise non-OK result reports "ERROR".
	    	  Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					
					@Override
					public void run() {
						Slots.completeBuyInApp("ERROR");
					}
				});	
	      }
	   }	 
	}
	
	@Override
	public void onDestroy() {
	   super.onDestroy();
	   // Unbinding only when the proxy is set skips it when the service never connected or has
	   // already disconnected.
	   if (mService != null) {
	        unbindService(serviceConnection);
	   }
	}
	
}
