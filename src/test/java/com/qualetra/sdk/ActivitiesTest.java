/*
 * Robolectric tests of the SDK's activities. The deep link proxy must pass its link and extras on
 * to the game's launcher activity and then finish. The user agreement must appear at start and
 * open the privacy policy. It must come back when quitting is cancelled, close the app when
 * quitting is confirmed, and stop appearing once accepted. The helpers read the latest alert
 * dialog, press one of its buttons or the back key, and then run the main looper so the queued
 * work takes effect before the next check.
 */
package com.qualetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.qualetra.sdk.flaresdk.R;
import com.qualetra.sdk.useragreement.UserAgreement;
import com.qualetra.sdk.useragreement.UserAgreementActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ActivitiesTest extends SdkTestCase {

    public static class GameActivity extends Activity {
    }

    /** Registers the game's launcher activity, as the game's manifest would. */
    public static void registerGame(Application application) {
        // The proxy looks for the game by a MAIN/LAUNCHER filter, so the shadow package manager is
        // given both the activity and that filter.
        ComponentName game = new ComponentName(application, GameActivity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(game, launcher);
    }

    @Test
    public void deeplinkProxyForwardsItsLinkAndExtrasToTheGame() {
        registerGame(application);
        Uri link = Uri.parse("mygame://open?level=3");
        // A VIEW intent with a link and an extra plays the part of a tapped deep link; setup
        // drives the activity through create, start and resume.
        Activity proxy = Robolectric.buildActivity(FlareSDKDeeplinkProxy.class,
                new Intent(Intent.ACTION_VIEW, link).putExtra("campaign", "spring")).setup().get();

        Intent game = shadowOf(proxy).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(link, game.getData());
        assertEquals("spring", game.getStringExtra("campaign"));
        // Comparing whole flag values checks that REORDER_TO_FRONT is the only flag set, so a
        // running game activity is brought forward rather than started again.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, game.getFlags());
        assertTrue(proxy.isFinishing());
    }

    private String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // A dialog button's handler runs through the main looper, so idling it applies the click
        // before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userAgreementShowsUntilAccepted() {
        // The first started activity is expected to be the agreement, requested while the test
        // application was set up, because no acceptance is stored yet.
        Intent start = shadowOf(application).getNextStartedActivity();
        assertEquals(UserAgreementActivity.class.getName(), start.getComponent().getClassName());
        Activity reading = Robolectric.buildActivity(UserAgreementActivity.class, start).setup().get();
        assertEquals(application.getString(R.string.AgreementDialogMessage), message());
        // On the agreement dialog, the negative button opens the privacy policy link as a VIEW
        // intent and leaves the dialog in place.
        click(AlertDialog.BUTTON_NEGATIVE);
        Intent privacy = shadowOf(reading).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Uri.parse(application.getString(R.string.LinkPrivacyPolicy)), privacy.getData());

        ActivityController<UserAgreementActivity> leaving = Robolectric.buildActivity(UserAgreementActivity.class).setup();
        Activity quitting = leaving.get();
        back();
        // Home and back again: the quit dialog stays the only one open.
        int shown = ShadowAlertDialog.getShownDialogs().size();
        leaving.pause().stop().restart().start().resume();
        assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());
        assertEquals(application.getString(R.string.QuitDialogMessage), message());
        // Cancelling the quit dialog brings back the agreement dialog. Back then reopens the quit
        // dialog, and its positive button finishes the activity.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(application.getString(R.string.AgreementDialogMessage), message());
        back();
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(quitting.isFinishing());

        Activity accepting = Robolectric.buildActivity(UserAgreementActivity.class).setup().get();
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(accepting.isFinishing());
        // Pending starts are cleared, so a null next start proves that checkUserAgreement launched
        // nothing once the acceptance was stored.
        shadowOf(application).clearNextStartedActivities();
        UserAgreement.checkUserAgreement(application);
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
