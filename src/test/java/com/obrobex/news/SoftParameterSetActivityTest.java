/*
 * Exercises the settings screen through its rows and the logout button. Row 0 is the notification
 * switch, row 1 the check interval, row 2 the update check and row 3 the about page. Outcomes are
 * read from the custom_soft_parameter preferences, the latest AlertDialog and the activities that
 * get started. open() stores the opened screen in settings, and clickRow(int) uses that field, so
 * each test calls open() before clicking.
 */
package com.obrobex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

public class SoftParameterSetActivityTest extends AppTestSupport {

    /**
     * Set only by open(); it is null until then.
     */
    private SoftParameterSetActivity settings;

    private SoftParameterSetActivity open() {
        return settings = openSettings();
    }

    private View clickRow(int position) {
        return clickRow(settings, position);
    }

    private SharedPreferences soft() {
        return app.getSharedPreferences("custom_soft_parameter", Context.MODE_PRIVATE);
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void switchTurnsNotificationsOff() {
        open();
        // Notifications start out on, so one click turns them off.
        View row = clickRow(0);
        assertFalse(((CheckBox) row.findViewById(R.id.soft_checkbox)).isChecked());
        // Turning notifications off clears the checkbox and adds "(已关闭)" to the description.
        assertEquals(app.getString(R.string.soft_para_setnotification_isuser_des) + "(已关闭)",
                ((TextView) row.findViewById(R.id.soft_itemdescription)).getText().toString());
        // The default of true in this read makes a missing key fail as well as a stored true.
        assertFalse(soft().getBoolean("notifyIsStart", true));
        // The notification start broadcast must also be sent.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.obrobex.news.notifcation.start".equals(i.getAction())));
    }

    @Test
    public void intervalRowSavesThePickedIntervalAndRefusesZero() {
        open();
        assertEquals(app.getString(R.string.soft_para_setnotification_title),
                ((TextView) clickRow(1).findViewById(R.id.soft_itemtitle)).getText().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog opens showing the default interval of 10.
        assertEquals("10", ((EditText) dialog.findViewById(R.id.soft_notify_edit)).getText().toString());
        // Clicking the third preset saves "30" at once and closes the dialog without needing OK.
        dialog.findViewById(R.id.soft_notify_edit_select3_relativelayout).performClick();
        assertEquals("30", soft().getString("notifyCheckInterval", ""));
        assertFalse(dialog.isShowing());

        clickRow(1);
        AlertDialog typed = ShadowAlertDialog.getLatestAlertDialog();
        // Reopening the dialog preselects the saved choice as radio_select3.
        assertTrue(((RadioButton) typed.findViewById(R.id.radio_select3)).isChecked());
        ((EditText) typed.findViewById(R.id.soft_notify_edit)).setText("0");
        // A typed 0 is refused: the warning becomes visible and the stored value stays "30".
        typed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, typed.findViewById(R.id.soft_notify_alert).getVisibility());
        assertEquals("30", soft().getString("notifyCheckInterval", ""));
    }

    @Test
    public void updateCheckSaysNewestOrOffersTheUpdate() throws Exception {
        // offerNoUpdate makes the first check answer that this version is newest.
        offerNoUpdate();
        login(USER, PASSWORD, MainActivity.class);
        open();
        clickRow(2);
        assertEquals(app.getString(R.string.update_msg_isnewest), message());

        // Overwriting update.properties with version 3 makes the same row offer an update; the
        // message is update_msg_content, a newline, then the newfunction text.
        Files.writeString(new File(data, "update.properties").toPath(), "version=3\nname=news-3.apk\nnewfunction=评论更快\n");
        clickRow(2);
        assertEquals(app.getString(R.string.update_msg_content) + "\n评论更快", message());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        open();
        clickRow(3);
        SoftAboutActivity about = Robolectric.buildActivity(SoftAboutActivity.class,
                waitForActivity(SoftAboutActivity.class)).setup().get();
        // The about screen, built from the intent that row 3 started, shows the version label
        // "1.0版".
        assertEquals("1.0版", ((TextView) about.findViewById(R.id.soft_version)).getText().toString());
    }

    @Test
    public void logoutReturnsToLoginAndClosesMain() throws Exception {
        // main is kept so the test can check that logout finishes it as well as the settings
        // screen.
        MainActivity main = loginToMain();
        open();
        settings.findViewById(R.id.btn_more_logout).performClick();
        // The positive button of the logout confirmation returns to LoginActivity in reload mode
        // and clears isloginin.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("reload", waitForActivity(LoginActivity.class).getStringExtra("mode"));
        assertFalse(app.getSharedPreferences("logininfo", Context.MODE_PRIVATE).getBoolean("isloginin", true));
        assertTrue(settings.isFinishing());
        assertTrue(main.isFinishing());
    }
}
