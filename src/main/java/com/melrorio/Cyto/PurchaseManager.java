/*
 * Wraps in-app billing for the app behind one lazily created instance and passes IabHelper
 * callbacks on to static native methods. onResume calls setupBilling until a setup succeeds and
 * sets isAvailableBilling. After that, buy starts a purchase flow and restoreCompletedTransactions
 * starts an inventory query, each only when the device is online. Results come back through the
 * listener fields and are queued to native code through mGLSurfaceView.queueEvent. onDestroy
 * disposes the helper and clears the flag, so the next onResume sets billing up again.
 */
package com.melrorio.Cyto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.melrorio.Cyto.util.IabHelper;
import com.melrorio.Cyto.util.IabResult;
import com.melrorio.Cyto.util.Inventory;
import com.melrorio.Cyto.util.Purchase;

public class PurchaseManager {

	private static PurchaseManager sharedInstance = null;

	/**
	 * Passed to enableDebugLogging each time setupBilling creates a helper.
	 */
	boolean isDebugLogging = true;

	/**
	 * Passed unchanged to the IabHelper constructor in setupBilling.
	 */
	String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiJSmg3HiEBiPrDqGTGeXVUu5KIOjmXLEZLi/fYEQsSmjDrVgxU6+hTFi2oUdxyrorZg5XoSyCs62SIbiN9Ed9fWprm6873ppqveiO5ieOL1rdw2pD0WSYjtwSTKoMXk+0Gai0Nhp88ztQW1zJizfSFxim7ke2QT1Blk5/rs5SjzhBYP/Itl4YtPCav89Z/oPcBY9Z4sExvQHkQIHDHiqppELDZs8LT1C8IKs8uLf4iWiirAZpggIlG1rw1/0MUV8Pgm/YMQ0C4JgzMvvyxESEQ5CQyqDAkan2W81Vc/vjhtkFKvRnq0pSihbtibgvvFyVCvn9jW/kYDYIkI0ZOD8VwIDAQAB";
	static final String TAG = "In-app";
	IabHelper mHelper;
	String mJniResponce = "";

	/**
	 * Given to launchPurchaseFlow; onActivityResult forwards every request code to the helper, not
	 * only this one.
	 */
	static final int RC_REQUEST = 10001; // (arbitrary) request code for the
											// purchase flow

	Boolean isAvailableBilling = false;
	/**
	 * Holds the SKU from the latest buy call and is overwritten by each call.
	 */
	String SKU_UNLOCKALL = "";

	/**
	 * Shown with mTitle when buy or restore runs before a setup has succeeded.
	 */
	final String mMessage = "Please, update your Play Market version to 3.9.16 or higher or sign in using existing account.";
	final String mTitle = "Oops! You can`t buy this package now.";

	/**
	 * Sent as the developer payload with each purchase; verifyDeveloperPayload accepts a purchase
	 * only if it returns exactly this string.
	 */
	String payload = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Only the first owned SKU, at index 0, is reported. With two owned SKUs the second is not
		// passed on, and an empty inventory shows the restore alert instead.
		public void onQueryInventoryFinished(IabResult result,Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// True when onDestroy disposed the helper while the query was still running.
			if (mHelper == null) {
				showAlert("purchaseIssueAlertTitle", "issueAlertText");
			}

			else if (result.isFailure()) {
				showAlert("errorAlertTitle", "errorRestorePurchaseAlertText");
				complain("Failed to query inventory: " + result);

			} else {

				Log.d(TAG, "Query inventory was successful.");

				if (inventory.getAllOwnedSkus().size() > 0) {
					final String productID = inventory.getAllOwnedSkus().get(0);

					if (productID != null) {
						// productID is final so the queued Runnable can capture it; the native
						// call runs through the view's queue, not on this callback's thread.
						Cyto.getInstance().mGLSurfaceView.queueEvent(new Runnable() { public void run() {
							nativeNotifyPurchaseRestoreSuccess(productID);
						}; });
						Log.i(TAG, productID);
					}
				} else {
					showAlert("restorePurchaseAlertTitle","restorePurchaseAlertText");
				}

			}
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// A null purchase or a payload mismatch is reported as a failure even when the result
			// itself succeeded, so a caller never sees an unverified success.
			if (result.isFailure() || !verifyDeveloperPayload(purchase)) {
				
				final String finalError = "Error purchasing"+result;
				
				Cyto.getInstance().mGLSurfaceView.queueEvent(new Runnable() { public void run() {
					nativeNotifyPurchaseFinishedFailed(finalError);

				}; });
				
			} else {
				final String finalId = purchase.getSku();

				// A verified purchase without a SKU gets an alert instead of a native success
				// call.
				if (finalId == null) {
					showAlert("purchaseIssueAlertTitle", "purchaseIssueAlertText");
				} else {
					Cyto.getInstance().mGLSurfaceView.queueEvent(new Runnable() { public void run() {
						nativeNotifyPurchaseFinishedSuccess(finalId);
					}; });
					Log.d(TAG, "Purchase successful.");
					Log.i(TAG, purchase.toString());
				}

			}
		}
	};

	// Callback for when a consumption is finished
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// A failed consumption only logs and shows a dialog; no native method is notified.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			if (!result.isSuccess()) {
				complain("Error while consuming: " + result);
			}

			Log.d(TAG, "End consumption flow.");
		}
	};

	private PurchaseManager() {
	}

	void complain(String message) {
		Log.e(TAG, "**** Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(Cyto.getInstance());
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * Retries setup on every resume until one succeeds; onDestroy clears the flag so setup runs
	 * again afterwards.
	 */
	public void onResume() {
		if (isAvailableBilling == false)
			setupBilling();
	}

	public void setupBilling() {

		mHelper = new IabHelper(Cyto.getInstance(), base64EncodedPublicKey);
		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(isDebugLogging);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				// The flag stays false, so the next onResume tries setup again.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					isAvailableBilling = false;
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;
				
				isAvailableBilling = true;

				Log.d(TAG, "Setup successful. Querying inventory.");
			}

		});
	}

	/**
	 * Checks run in order: network, then setup flag, then helper; the first that fails decides
	 * which alert is shown.
	 */
	public void buy(String id) {
		if (isConnected() == false)
			showAlert("networkProblemAlertTitle", "networkProblemAlertText");
		else  {
			if (isAvailableBilling == false)
				showAlert(mTitle, mMessage);
			else {
				SKU_UNLOCKALL = id;
				Log.i(TAG, "Buy in-app" + SKU_UNLOCKALL);
				if (mHelper != null) {
					try {
						mHelper.launchPurchaseFlow(Cyto.getInstance(),SKU_UNLOCKALL, "inapp", RC_REQUEST,
								mPurchaseFinishedListener, payload);
					} catch (IllegalStateException ex) {
			            // The helper's IllegalStateException becomes a short retry toast and is
			            // not rethrown.
			            Toast.makeText(Cyto.getContext(), "Please retry in a few seconds.", Toast.LENGTH_SHORT).show();
					}
				}
			}

		}
	}

	public boolean isConnected() {
		ConnectivityManager conMgr = (ConnectivityManager) Cyto.getContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMgr.getActiveNetworkInfo();
		// Returns true only when active network info exists and reports both connected and
		// available; with no active network it returns false.
		if ((info != null) && info.isConnected() && info.isAvailable())
			return true;
		else
			return false;
	}

	public void restoreCompletedTransactions() {
		if (isConnected() == false)
			showAlert("networkProblemAlertTitle", "networkProblemAlertText");
		else {
			if (isAvailableBilling == false)
				showAlert(mTitle, mMessage);
			else {

				// The query starts on the UI thread, and its result arrives in
				// mGotInventoryListener.
				Cyto.getInstance().runOnUiThread(new Runnable() {
					public void run() {
						if (mHelper != null) {
							try {
								mHelper.queryInventoryAsync(mGotInventoryListener);
							} catch (IllegalStateException ex) {
					            Toast.makeText(Cyto.getContext(), "Please retry in a few seconds.", Toast.LENGTH_SHORT).show();
							}
						}
					}

				});

			}

		}
	}

	/**
	 * A null purchase returns false. this.payload is the receiver of equals, so a null developer
	 * payload also gives false instead of throwing.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		if (p == null)
			return false;
		String payload = p.getDeveloperPayload();
		return this.payload.equals(payload);
	}

	/**
	 * The activity must forward its results here so the helper receives the outcome of the
	 * purchase flow started in buy.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);

		if (mHelper != null) {
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	void showAlert(final String title, final String message) {
		// Title and message are passed as given: sometimes keys such as
		// "networkProblemAlertTitle", sometimes the literal mTitle and mMessage.
		Cyto.getInstance().mGLSurfaceView.queueEvent(new Runnable() { public void run() {
			showNativeBlockAlert(title, message);
		}; });
	}
	
	private static native void showNativeBlockAlert(String title, String message);
	
	private static native void nativeNotifyPurchaseFinishedSuccess(String finalId);
	
	private static native void nativeNotifyPurchaseFinishedFailed(String error);
	
	private static native void nativeNotifyPurchaseRestoreSuccess(String productID);
	
	
	// We're being destroyed. It's important to dispose of the helper here!
	public void onDestroy() {

		// very important:
		Log.d(TAG, "Destroying helper.");
		// Setting mHelper to null lets callbacks still pending see the disposal through their null
		// checks.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		
		isAvailableBilling = false;

	}

	/**
	 * Created on the first call with no locking; every later call returns that same instance.
	 */
	public static PurchaseManager getInstance() {
		if (sharedInstance == null) {
			sharedInstance = new PurchaseManager();
		}
		return sharedInstance;
	}
}
