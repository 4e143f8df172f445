package dratanex.slots.millionair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.IInAppBillingService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

@RunWith(RobolectricTestRunner.class)
public class SlotsTest {
	/**
	 * Robolectric gives the registered binder only to bindService calls whose intent equals this
	 * one, so the action and package must stay as the store's.
	 */
	private static final Intent BIND =
			new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		Slots.loadInAppResult = -1;
		Slots.buyInAppResults.clear();
		BillingService.owned.clear();
		BillingService.paid = false;
	}

	private Slots start(IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				BIND, new ComponentName("com.android.vending", "BillingService"), binder);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Slots.class.getName(), launch.getComponent().getClassName());
		Slots slots = Robolectric.buildActivity(Slots.class, launch).setup().get();
		// Binding delivers onServiceConnected through the main looper, so this idle lets the
		// connection, and any work queued behind it, finish before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		return slots;
	}

	private Slots start() {
		return start(Robolectric.setupService(BillingService.class).onBind(BIND));
	}

	private void purchaseScreen(Slots slots, boolean handBack) {
		IntentSenderRequest request = shadowOf(slots).getLastIntentSenderRequest();
		PendingIntent pending = ((RoboIntentSender) request.intentSender).getPendingIntent();
		// Building the screen runs its onCreate, which chooses between paid and cancelled, records
		// a paid purchase in owned, and sets the result.
		Activity screen = Robolectric.buildActivity(BillingService.PurchaseScreen.class,
				shadowOf(pending).getSavedIntent()).setup().get();
		// With handBack false the purchase stays owned but undelivered, which the restore test
		// relies on.
		if (handBack) {
			shadowOf(slots).callOnActivityResult(request.requestCode,
					shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		}
	}

	private String priceSetting() {
		return app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE)
				.getString("ALL_inAppSettingsPrice", null);
	}

	@Test
	public void startLoadsTheStorePricesOfTheCoinPacks() {
		start();
		assertEquals(1, Slots.loadInAppResult);
		assertEquals("12000#$0.99%2400000#$49.99%252000#$9.99%36000#$2.99%", priceSetting());
	}

	@Test
	public void unpaidPurchaseTellsTheGameError() {
		Slots slots = start();
		slots.inAppHelper.buyInApp("12000");
		purchaseScreen(slots, true);
		assertEquals(List.of("ERROR"), Slots.buyInAppResults);
		assertTrue(BillingService.owned.isEmpty());
	}

	@Test
	public void paidPurchaseIsDeliveredAndConsumed() {
		BillingService.paid = true;
		Slots slots = start();
		slots.inAppHelper.buyInApp("36000");
		purchaseScreen(slots, true);
		assertEquals(List.of("36000"), Slots.buyInAppResults);
		// An empty owned map shows the purchase token was consumed after delivery.
		assertTrue(BillingService.owned.isEmpty());
	}

	@Test
	public void restoreDeliversAndConsumesOwnedPurchases() throws Exception {
		BillingService.paid = true;
		Slots slots = start();
		slots.inAppHelper.buyInApp("252000");
		purchaseScreen(slots, false);
		slots.inAppHelper.buyInApp("12000");
		purchaseScreen(slots, false);
		assertEquals(2, BillingService.owned.size());
		slots.inAppHelper.restoreInApp();
		// Both purchases are delivered in purchase order, because owned is a LinkedHashMap and
		// getPurchases lists it in that order, and each one is then consumed.
		assertEquals(List.of("252000", "12000"), Slots.buyInAppResults);
		assertTrue(BillingService.owned.isEmpty());
	}

	@Test
	public void buyingBeforeTheStoreConnectsOrAProductItDoesNotSellTellsTheGameError() {
		Slots slots = start();
		InAppHelper unconnected = new InAppHelper();
		unconnected.init(app, slots);
		// No looper idle follows init, so this helper has not connected when it buys.
		unconnected.buyInApp("12000");
		slots.inAppHelper.buyInApp("1000000");
		assertEquals(List.of("ERROR", "ERROR"), Slots.buyInAppResults);
	}

	@Test
	public void storeRefusingSkuDetailsTellsTheGameItDidNotLoad() {
		start(new IInAppBillingService.Stub() {
			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				Bundle answer = new Bundle();
				// Only the details call answers with a nonzero code, 6, so the load fails at that
				// point.
				answer.putInt("RESPONSE_CODE", 6);
				return answer;
			}

			public Bundle getBuyIntent(int v, String p, String sku, String type, String payload) {
				return null;
			}

			public Bundle getPurchases(int v, String p, String type, String token) {
				return null;
			}

			public int consumePurchase(int v, String p, String token) {
				return 0;
			}
		});
		assertEquals(0, Slots.loadInAppResult);
		assertEquals(null, priceSetting());
	}
}
