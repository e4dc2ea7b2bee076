// Stand-in for the Play Store's buy screen that a billing buy intent opens. Payment never goes
// through here: it returns the user at once with BILLING_RESPONSE_RESULT_ERROR and no purchase.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BuyScreenStandIn extends Activity {

    private static final int ERROR = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Never INAPP_PURCHASE_DATA, which the Play Store returns on success.
        setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", ERROR));
        finish();
    }
}
