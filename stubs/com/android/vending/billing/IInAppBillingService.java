// Stand-in for the Play Store's in-app billing service (v3): a local binder that answers unpaid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.*;
import android.os.*;

import java.util.ArrayList;

public interface IInAppBillingService {

	int isBillingSupported(int apiVersion, String packageName, String type);

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

	class Stub extends Binder implements IInAppBillingService {
		public ArrayList<String> purchaseData = new ArrayList<>();
		public ArrayList<String> signatures = new ArrayList<>();
		Context mContext;

		public Stub(Context context) {
			mContext = context;
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			return (IInAppBillingService) binder;
		}

		/**
		 * Always answers 0 (supported) whatever the version, package or type, where the Play
		 * service can return other codes, so setup here always succeeds.
		 */
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle answer = new Bundle();
			Intent screen = new Intent("com.android.vending.billing.PURCHASE");
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle answer = new Bundle();
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return answer;
		}
	}
}
