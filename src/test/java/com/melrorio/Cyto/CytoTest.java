/*
 * Robolectric tests that bind the stub billing binder in place of the Play Store and start Cyto
 * fresh for each test. They drive PurchaseManager through setup, buying and restoring, and check
 * results by polling log lines whose tags name native game notifications.
 */
package com.melrorio.Cyto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import com.android.vending.billing.IInAppBillingService;
import com.melrorio.Cyto.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CytoTest {
	Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Its purchaseData and signatures lists are what getPurchases reports as owned.
	 */
	IInAppBillingService.Stub mStore = new IInAppBillingService.Stub(mApp);
	PurchaseManager mManager = PurchaseManager.getInstance();
	ActivityController<Cyto> mCyto;
	String mForged = "{\"productId\":\"cell\"}", mFailed = "nativeNotifyPurchaseFinishedFailed";

	@Before
	public void start() {
		ShadowLog.stream = System.out;
		// Makes the bindService call in IabHelper.startSetup connect to mStore.
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), mStore);
		mCyto = Robolectric.buildActivity(Cyto.class).setup();
	}

	@After
	public void destroy() {
		mCyto.destroy();
	}

	void told(String tag, String message) throws Exception {
		// Polls up to 300 times with 10 ms sleeps, about 3 seconds, idling the main looper on each
		// pass so posted callbacks run, and fails if no log entry under the tag contains the
		// message.
		for (int i = 0; i < 300; i++, Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(message)))
				return;
		}
		fail(message);
	}

	@Test
	public void startSetsBillingUpAndDestroyReleasesIt() {
		assertTrue(mManager.isAvailableBilling);
		destroy();
		assertNull(mManager.mHelper);
		assertFalse(mManager.isAvailableBilling);
		start();
		assertTrue(mManager.isAvailableBilling);
	}

	@Test
	public void buyTellsTheGameTheOutcome() throws Exception {
		mManager.buy("cell");
		mCyto.get().onActivityResult(PurchaseManager.RC_REQUEST, Activity.RESULT_CANCELED, null);
		told(mFailed, "-1005");
		// Buying again works only because the previous flow ended and cleared the helper's busy
		// flag.
		mManager.buy("cell");
		// The signature does not verify against the key, so the flow ends with -1003.
		mCyto.get().onActivityResult(PurchaseManager.RC_REQUEST, Activity.RESULT_OK, new Intent()
				.putExtra("INAPP_PURCHASE_DATA", mForged).putExtra("INAPP_DATA_SIGNATURE", "AAAA"));
		told(mFailed, "-1003");
		// Calls the listener directly, skipping the signature check, with the manager's own
		// payload, and expects success.
		mManager.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "paid"), new Purchase("{\"productId\":\"cell\",\"developerPayload\":\"" + mManager.payload + "\"}"));
		told("nativeNotifyPurchaseFinishedSuccess", "cell");
		// Same result, but with no developerPayload, which is expected to fail.
		mManager.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "paid"), new Purchase(mForged));
		told(mFailed, "paid");
		shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		mManager.buy("cell");
		told("showNativeBlockAlert", "networkProblemAlertTitle");
	}

	@Test
	public void restoreTellsTheGameWhatIsOwned() throws Exception {
		mManager.restoreCompletedTransactions();
		told("showNativeBlockAlert", "restorePurchaseAlertTitle");
		mStore.purchaseData.add(mForged);
		mStore.signatures.add("AAAA");
		mManager.restoreCompletedTransactions();
		told("showNativeBlockAlert", "errorAlertTitle");
	}
}
