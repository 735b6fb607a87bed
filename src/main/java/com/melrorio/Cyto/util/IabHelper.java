/*
 * Binds to the Play Store's in-app billing service, checks support, buys items and lists owned
 * ones. launchPurchaseFlow and queryInventoryAsync share one busy flag: both throw until setup has
 * reported success, and either throws while the other runs. A purchase ends when the activity's
 * result reaches handleActivityResult. Every purchase, new or already owned, must first pass an
 * RSA signature check against the public key. dispose releases the binding.
 */
package com.melrorio.Cyto.util;

import android.app.*;
import android.content.*;
import android.os.*;
import android.util.*;

import com.android.vending.billing.IInAppBillingService;

import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

public class IabHelper {

	static final String TAG = "IabHelper";
	boolean mDebugLog, mSetupDone, mAsyncInProgress;
	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				mSetupDone = response == 0;
				listener.onIabSetupFinished(new IabResult(response, "Setup."));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// If binding fails the listener hears code 3 at once and onServiceConnected never runs, so
		// mSetupDone stays false.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new IabResult(3, "Billing unavailable."));
	}

	void flagStart() {
		if (!mSetupDone || mAsyncInProgress)
			throw new IllegalStateException("Billing busy.");
		mAsyncInProgress = true;
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		flagStart();
		mPurchaseListener = listener;
		mRequestCode = requestCode;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// Any failure here, such as no bound service or no BUY_INTENT, ends the flow with
			// -1004 and clears the busy flag.
			endFlow(new IabResult(-1004, "Launch failed: " + e), null);
		}
	}

	/**
	 * Clears the pending listener and the busy flag before calling the listener, so the listener
	 * may start the next operation.
	 */
	void endFlow(IabResult result, Purchase purchase) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		mAsyncInProgress = false;
		listener.onIabPurchaseFinished(result, purchase);
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores other request codes and any result that arrives when no purchase is pending, so
		// the listener runs once per purchase.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return;
		Purchase purchase = null;
		// For example, RESULT_CANCELED gives -1005, while RESULT_OK without a RESPONSE_CODE extra
		// counts as 0 and goes on to the signature check.
		int response = resultCode == Activity.RESULT_OK ? data.getIntExtra("RESPONSE_CODE", 0) : -1005;
		if (response == 0) {
			purchase = verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			response = purchase == null ? -1003 : 0;
		}
		endFlow(new IabResult(response, "Purchase result " + resultCode), purchase);
	}

	/**
	 * Any exception, such as a bad key, an undecodable signature or malformed JSON, is logged when
	 * debugging is on and yields null, as does a failed check.
	 */
	Purchase verified(String json, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(json.getBytes());
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT)))
				return new Purchase(json);
		} catch (Exception e) {
			if (mDebugLog)
				Log.d(TAG, "Not verified: " + e);
		}
		return null;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		flagStart();
		final Inventory inventory = new Inventory();
		Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
		List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		int response = 0;
		// The two lists are paired by index. One unverified entry makes the whole result -1003,
		// but the loop goes on, so every verified SKU still lands in the inventory.
		for (int i = 0; i < data.size(); i++) {
			Purchase purchase = verified(data.get(i), signatures.get(i));
			if (purchase == null)
				response = -1003;
			else
				inventory.mOwnedSkus.add(purchase.getSku());
		}
		final IabResult result = new IabResult(response, "Inventory.");
		// The service call above ran synchronously. Only the callback is posted to the calling
		// thread's looper, and the busy flag stays set until it runs.
		new Handler().post(new Runnable() {
			public void run() {
				mAsyncInProgress = false;
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	public void dispose() {
		mContext.unbindService(mServiceConn);
	}
}
