/*
 * Saves owned purchase records into the manager's preferences once a query for them succeeds, and
 * reports the sync as finished to native code after the last expected response. Each record in
 * state 0 is stored under its product ID as the raw purchase data with its signature appended. All
 * listeners of one sync share a single counter through the sync context.
 */
package com.e1c.mobile.inappbilling.huawei;

import android.content.SharedPreferences;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;

import java.util.List;

public class OwnedPurchasesListener implements OnSuccessListener<OwnedPurchasesResult> {
    public final InAppPurchaseManagerImpl.SyncContext syncContext;
    private static final boolean assertionsDisabled = !InAppPurchaseManagerImpl.class.desiredAssertionStatus();

    public OwnedPurchasesListener(InAppPurchaseManagerImpl.SyncContext syncContext) {
        this.syncContext = syncContext;
    }

    public void onSuccess(OwnedPurchasesResult result) {
        List<String> datas = result.getInAppPurchaseDataList();
        List<String> signatures = result.getInAppSignature();
        SharedPreferences.Editor prefsEditor = this.syncContext.manager.ownedPurchasesPrefs.edit();

        // The signature list is read at the same index, so both lists must line up entry by entry.
        for (int i = 0; i < datas.size(); i++) {
            String purchaseData = datas.get(i);
            InAppPurchaseData data_obj = InAppPurchaseManagerImpl.parsePurchaseData(purchaseData);

            if (!assertionsDisabled && data_obj == null) {
                throw new AssertionError();
            }

            // Records in any other state are skipped and leave their stored entry unchanged.
            if (data_obj.getPurchaseState() == 0) {
                String signature = signatures.get(i);
                prefsEditor.putString(data_obj.getProductId(), purchaseData + signature);
            }
        }

        prefsEditor.commit();

        // The counter is a one-element array shared by the sync's listeners, so 2 becomes 1 and
        // waits, and 1 becomes 0 and finishes.
        this.syncContext.remainingCount[0]--;
        if (this.syncContext.remainingCount[0] != 0) {
            // All responses are not received. Waiting.
        } else {
            InAppPurchaseManagerImpl.NativeOnSyncPurchasesFinished(this.syncContext.manager.nativePtr, null);
        }
    }
}
