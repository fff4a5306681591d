package com.qualetra.sdk.useragreement;

import android.app.Activity;
import android.os.Bundle;

public class UserAgreementActivity extends Activity {
    private UserAgreementDialog dialog;

    /**
     * Main unless onCreate restores a saved state, so recreation reopens the same dialog.
     */
    private UserAgreementDialog.State state = UserAgreementDialog.State.Main;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            state = UserAgreementDialog.State.valueOf(savedInstanceState.getString("dialogState"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("dialogState", dialog.getCurrentState().toString());
    }

    @Override
    protected void onStart() {
        super.onStart();
        UserAgreement.setActivity(this);
        // Must follow setActivity, because the dialog constructor reads the activity from
        // UserAgreement. A restart keeps the dialog that is already open.
        if (dialog == null) {
            dialog = new UserAgreementDialog();
            dialog.showDialog(state);
        }
    }
}
