// Stand-in for the Play Store's billing service, run in this process: a small catalog
// of its own, and purchases made on its purchase screen, which answers unpaid unless
// a test sets paid. It belongs to the store's app and is not in this app's manifest.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends Service {
	static final Map<String, String> CATALOG = Map.of("12000", "$0.99", "36000", "$2.99", "252000", "$9.99",
			"2400000", "$49.99", "goldwheel", "$1.99", "platinumwheel", "$4.99", "silverwheel", "$0.49");

	/** Paid purchases: set by tests alone. */
	public static boolean paid = false;
	/** Owned products, in the order bought: purchaseToken to {sku, purchase data}. */
	public static final Map<String, String[]> owned = new LinkedHashMap<>();

	@Override
	public IBinder onBind(Intent intent) {
		// apiVersion, packageName and type are never checked here, whereas Play refuses an
		// unsupported API version with code 3.
		return new IInAppBillingService.Stub() {
			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				ArrayList<String> details = new ArrayList<>();
				for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
					if (CATALOG.containsKey(sku)) {
						// Details hold only productId and price; Play's details also carry type,
						// title, description and price_amount_micros.
						details.add(json("productId", sku, "price", CATALOG.get(sku)));
					}
				}
				Bundle answer = new Bundle();
				answer.putInt("RESPONSE_CODE", 0);
				answer.putStringArrayList("DETAILS_LIST", details);
				return answer;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Bundle answer = new Bundle();
				if (!CATALOG.containsKey(sku)) {
					answer.putInt("RESPONSE_CODE", 4);
					return answer;
				}
				Intent screen = new Intent(BillingService.this, PurchaseScreen.class)
						.putExtra("sku", sku).putExtra("payload", developerPayload);
				answer.putInt("RESPONSE_CODE", 0);
				answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, screen,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				return answer;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle answer = new Bundle();
				answer.putInt("RESPONSE_CODE", 0);
				ArrayList<String> skus = new ArrayList<>();
				ArrayList<String> data = new ArrayList<>();
				// continuationToken is ignored and all purchases come in one answer without
				// INAPP_CONTINUATION_TOKEN; Play pages long lists using that token.
				for (String[] purchase : owned.values()) {
					skus.add(purchase[0]);
					data.add(purchase[1]);
				}
				answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
				answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				// Every signature is an empty string, whereas Play signs each purchase data string
				// with the developer's key.
				answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(skus.size(), "")));
				return answer;
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				return owned.remove(purchaseToken) == null ? 8 : 0;
			}
		};
	}

	static String json(String... pairs) {
		try {
			JSONObject object = new JSONObject();
			for (int i = 0; i < pairs.length; i += 2) {
				object.put(pairs[i], pairs[i + 1]);
			}
			return object.toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The store's purchase screen: cancels, or when paid, buys the product under a new purchaseToken. */
	public static class PurchaseScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent result = new Intent();
			if (!paid) {
				setResult(RESULT_CANCELED, result.putExtra("RESPONSE_CODE", 1));
			} else {
				String sku = getIntent().getStringExtra("sku");
				String token = UUID.randomUUID().toString();
				String data = json("productId", sku, "purchaseToken", token,
						"developerPayload", getIntent().getStringExtra("payload"));
				owned.put(token, new String[] {sku, data});
				setResult(RESULT_OK, result.putExtra("RESPONSE_CODE", 0)
						.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", ""));
			}
			finish();
		}
	}
}
