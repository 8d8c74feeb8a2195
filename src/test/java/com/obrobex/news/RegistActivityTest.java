/*
 * Checks the device registration screen for each device-check result the login intent carries: 2
 * for a user whose devices must be registered, 3 for a device that is registered but not approved,
 * and 4 for an approved device in unbind mode. Each test builds RegistActivity from an intent,
 * clicks btn_regist and then reads the latest AlertDialog through Robolectric's shadow.
 */
package com.obrobex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class RegistActivityTest extends AppTestSupport {

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * idle() after the click lets the work the button starts finish, so a dialog it opens is the
     * latest one when the next getLatestAlertDialog call runs.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void deviceCheckUserRegistersAndThenSeesTheBoundTip() throws Exception {
        // login returns the intent that started RegistActivity; CHECKED_USER must register each
        // device, so the result is 2.
        Intent regist = login(CHECKED_USER, CHECKED_PASSWORD, RegistActivity.class);
        assertEquals(2, regist.getIntExtra("checkresult", 0));
        RegistActivity activity = Robolectric.buildActivity(RegistActivity.class, regist).setup().get();
        TextView tip = activity.findViewById(R.id.regist_tipvalue_lable);
        assertEquals(app.getString(R.string.regist_tip_regist), tip.getText().toString());

        // Registering succeeds within the same activity: a success dialog appears, the tip
        // switches to the bound text and the button hides, all without restarting.
        activity.findViewById(R.id.btn_regist).performClick();
        assertEquals(app.getString(R.string.regist_tip_alert_success), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(app.getString(R.string.regist_tip_bind), tip.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_regist).getVisibility());

        // registered but not yet approved: the next login shows the bound tip
        Intent again = login(CHECKED_USER, CHECKED_PASSWORD, RegistActivity.class);
        // The same user logging in again now gets 3: the device is registered but not yet
        // approved, so the button stays hidden.
        assertEquals(3, again.getIntExtra("checkresult", 0));
        RegistActivity bound = Robolectric.buildActivity(RegistActivity.class, again).setup().get();
        assertEquals(app.getString(R.string.regist_tip_bind),
                ((TextView) bound.findViewById(R.id.regist_tipvalue_lable)).getText().toString());
        assertEquals(View.GONE, bound.findViewById(R.id.btn_regist).getVisibility());
    }

    @Test
    public void unbindModeUnbindsAndReturnsToLogin() throws Exception {
        login(USER, PASSWORD, MainActivity.class);
        SharedPreferences info = app.getSharedPreferences("custom_regist_info", Context.MODE_PRIVATE);
        // The unbind intent is built from the saved appid, userid and loginid, so the test waits
        // until loginid has been stored.
        waitFor(() -> info.contains("loginid"));
        // checkresult 4 marks an approved device; mode unbind makes the same button unbind it
        // instead of registering it.
        Intent unbind = new Intent(app, RegistActivity.class).putExtra("mode", "unbind")
                .putExtra("appid", info.getString("appid", "")).putExtra("userid", info.getString("userid", ""))
                .putExtra("loginid", info.getString("loginid", "")).putExtra("checkresult", 4);
        RegistActivity activity = Robolectric.buildActivity(RegistActivity.class, unbind).setup().get();
        activity.findViewById(R.id.btn_regist).performClick();
        // The first dialog asks for confirmation, and its positive button sends the unbind; the
        // result dialog that follows must report success.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.unbind_tip_alert_success), message(result));
        press(result, AlertDialog.BUTTON_POSITIVE);

        // Confirming the result returns to LoginActivity in reload mode, finishes this activity,
        // clears isloginin and sends the notification start broadcast, whose action must match the
        // app's string exactly.
        assertEquals("reload", waitForActivity(LoginActivity.class).getStringExtra("mode"));
        assertTrue(activity.isFinishing());
        assertFalse(app.getSharedPreferences("logininfo", Context.MODE_PRIVATE).getBoolean("isloginin", true));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.obrobex.news.notifcation.start".equals(i.getAction())));
    }
}
