/*
 * Shows a blocking user-agreement prompt and a quit-confirmation prompt as AlertDialogs over the
 * activity held by UserAgreement, and reports the user's choice through UserAgreement's accept and
 * quit callbacks. The two prompts hand off to each other: back on the agreement opens the quit
 * prompt, and the quit prompt's back button reopens the agreement. Each show method records which
 * prompt is up in currentState, so the hosting activity can save it and pass it back to showDialog
 * to rebuild the same prompt. UserAgreement must hold an activity before the constructor runs.
 */
package com.qualetra.sdk.useragreement;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.qualetra.sdk.flaresdk.R;
import com.qualetra.sdk.util.Logger;

public class UserAgreementDialog {

    public enum State {
        Main,
        Quit
    }

    /**
     * Which prompt was shown last. Only the two show methods change it, and they set it before
     * building the dialog, so a saved state matches the prompt on screen.
     */
    private State currentState = State.Main;

    /**
     * Captured once at construction; every builder, resource lookup and URL launch uses it, so a
     * dialog object is tied to the activity that was current when it was made.
     */
    private Activity activity;

    public UserAgreementDialog() {
        this.activity = UserAgreement.getActivity();
    }

    public State getCurrentState() {
        return currentState;
    }

    /**
     * Returns a new builder on each call, so each prompt gets its own dialog instance.
     */
    private Builder getAlertDialogBuilder()
    {
        Builder dialogBuilder;
        // API 23 and up uses the device-default light alert theme. Older versions use the Holo
        // light theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            dialogBuilder = new Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        else
            dialogBuilder = new Builder(activity, AlertDialog.THEME_HOLO_LIGHT);

        return dialogBuilder;
    }

    /**
     * Resolves the string resource to a URL and asks the system to view it; if no app can handle
     * it, the error is logged and nothing else happens.
     */
    private void openUrl(int urlId)
    {
        String url = activity.getResources().getString(urlId);
        Uri uri = Uri.parse(url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(browserIntent);
        } catch (ActivityNotFoundException anfe) {
            Logger.error("UserAgreement", "No Activity found to handle URL Intent");
        }
    }

    private void showQuitApplicationDialog()
    {
        currentState = State.Quit;

        Builder dialogBuilder = getAlertDialogBuilder();
        Resources res = activity.getResources();
        dialogBuilder.setTitle(res.getString(R.string.QuitDialogTitle))
                .setMessage(res.getString(R.string.QuitDialogMessage))
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        // Only the release of the back key acts, so one press triggers the quit
                        // callback once rather than on both key down and key up.
                        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            UserAgreement.triggerQuitCallback();
                            dialog.dismiss();
                        }
                        // Returning true for every key consumes all keys, so the platform's own
                        // back handling never runs on this prompt.
                        return true;
                    }
                })
                .setPositiveButton(res.getString(R.string.QuitDialogAccept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        UserAgreement.triggerQuitCallback();
                    }
                })
                .setNegativeButton(res.getString(R.string.QuitDialogBack), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The agreement dialog is built and shown before this one is dismissed,
                        // and showing it also sets currentState back to Main.
                        showUserAgreementDialog();
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    private void showUserAgreementDialog()
    {
        currentState = State.Main;
        FrameLayout frameLayout = new FrameLayout(activity);
        Builder dialogBuilder = getAlertDialogBuilder();
        Resources res = activity.getResources();
        // setCancelable(false) keeps touches outside the dialog from closing it, so only the
        // buttons and the key listener below leave this prompt.
        dialogBuilder.setView(frameLayout)
                .setTitle(res.getString(R.string.AgrementDialogTitle))
                .setMessage(R.string.AgreementDialogMessage)
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        // Back on this prompt switches to the quit confirmation instead of
                        // closing; the new dialog is shown first, then this one is dismissed.
                        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            showQuitApplicationDialog();
                            dialog.dismiss();
                        }
                        return true;
                    }
                })
                .setPositiveButton(res.getString(R.string.AgreementDialogAccept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UserAgreement.triggerAcceptCallback();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(res.getString(R.string.TextPrivacyPolicy), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Opens the privacy policy link without triggering either callback.
                        openUrl(R.string.LinkPrivacyPolicy);
                    }
                });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    public void showDialog(UserAgreementDialog.State state)
    {
        // Any state other than Quit, including null, shows the agreement prompt.
        if (state == State.Quit)
            showQuitApplicationDialog();
        else
            showUserAgreementDialog();
    }
}
