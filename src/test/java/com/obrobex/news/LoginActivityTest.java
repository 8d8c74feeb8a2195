/*
 * Drives the login screen against a local news server through Robolectric, checking what it shows,
 * what it stores in the logininfo preferences and which screen it opens next. Cases cover the
 * launcher entry and its fields, inflating every layout, a good and a wrong password, an
 * unreachable server, a saved login, reload mode and the server dialog. The helpers from
 * AppTestSupport wait for alert dialogs and started activities, because the login finishes on the
 * screen's own threads rather than within the click.
 */
package com.obrobex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obrobex.service.MobileDateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

public class LoginActivityTest extends AppTestSupport {

    /**
     * Waits for the latest alert that is not a progress dialog and returns its message text.
     */
    private String dialogMessage() throws InterruptedException {
        return shadowOf(waitForAlert()).getMessage().toString();
    }

    @Test
    public void launcherOpensLoginScreenWithItsFields() throws Exception {
        // Resolving the launcher intent shows that the manifest makes LoginActivity the entry
        // point.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        assertEquals(LoginActivity.class.getName(), info.activityInfo.name);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertTrue(login.findViewById(R.id.login_service) instanceof EditTextWithDel);
        assertTrue(login.findViewById(R.id.login_username_edit) instanceof EditTextWithDel);
        assertTrue(login.findViewById(R.id.login_password_edit) instanceof EditTextWithDel);
        // Auto login starts out checked.
        assertTrue(((CheckBox) login.findViewById(R.id.login_autologin)).isChecked());
        assertNotNull((Button) login.findViewById(R.id.btn_login));
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(Robolectric.buildActivity(LoginActivity.class).setup().get());
        for (Field layout : R.layout.class.getFields()) {
            // The webview layout is passed over; every other layout must inflate to a non-null
            // view, and the failure message names the layout.
            if (!layout.getName().equals("webview")) {
                assertNotNull(layout.getName(), inflater.inflate(layout.getInt(null), null));
            }
        }
    }

    @Test
    public void goodPasswordRegistersThisDeviceAndOpensMain() throws Exception {
        Intent main = login(USER, PASSWORD, MainActivity.class);
        assertNotNull(main);
        SharedPreferences info = app.getSharedPreferences("logininfo", Context.MODE_PRIVATE);
        assertTrue(info.getBoolean("isloginin", false));
        assertEquals("1001", info.getString("userid", ""));
        assertNotNull(LoginActivity.LoginUser.getLoginid());
        // check result 1: the app registered the device itself, so the server now knows it as approved
        SharedPreferences regist = app.getSharedPreferences("custom_regist_info", Context.MODE_PRIVATE);
        // The device ID is saved asynchronously, so the test polls until the key appears instead
        // of reading it once.
        waitFor(() -> regist.contains("loginid"));
        // Queries the server through the same service class, using the address that the login left
        // in the static ServiceIP, and expects result 4 for the saved device ID.
        String check = MobileDateService.ServiceIP + app.getString(R.string.url_service)
                + "?handlertype=date_checkloginid&appID=NEWS&userid=1001&loginid=" + regist.getString("loginid", "");
        assertEquals(4, new MobileDateService().CheckLoginID(check));
    }

    @Test
    public void wrongPasswordShowsLoginWrong() throws Exception {
        submitLogin(USER, "wrong");
        assertEquals(app.getString(R.string.login_wrong), dialogMessage());
        // A failed login also clears the saved auto-login flag; the default of true makes a
        // missing key fail the test.
        assertFalse(app.getSharedPreferences("logininfo", Context.MODE_PRIVATE).getBoolean("cbautologin", true));
    }

    @Test
    public void unreachableServerShowsNetServerConnect() throws Exception {
        // Stopping the server first makes the connection itself fail, rather than the password
        // check.
        server.stop();
        submitLogin(USER, PASSWORD);
        assertEquals(app.getString(R.string.login_netserverconnect), dialogMessage());
    }

    @Test
    public void savedLoginGoesStraightToMain() throws Exception {
        app.getSharedPreferences("logininfo", Context.MODE_PRIVATE).edit()
                .putString("serverip", address()).putBoolean("isloginin", true).commit();
        // With isloginin true and a server address saved, the screen starts MainActivity and
        // finishes itself without any button press.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(waitForActivity(MainActivity.class));
        assertTrue(login.isFinishing());
    }

    @Test
    public void reloadModeFillsTheSavedLoginWithoutPassword() throws Exception {
        app.getSharedPreferences("logininfo", Context.MODE_PRIVATE).edit().putString("serverip", address())
                .putString("username", USER).putString("userpwd", PASSWORD).putBoolean("isloginin", false).commit();
        // Reload mode brings back the saved server and user name but leaves the password empty and
        // opens no dialog, even though a password is stored.
        Intent reload = new Intent(app, LoginActivity.class).putExtra("mode", "reload");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, reload).setup().get();
        assertEquals(address(), ((EditText) login.findViewById(R.id.login_service)).getText().toString());
        assertEquals(USER, ((EditText) login.findViewById(R.id.login_username_edit)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.login_password_edit)).getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void serverDialogFillsTheServerField() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The server button opens an alert whose view is an edit field; pressing OK copies its
        // text into the server field.
        login.findViewById(R.id.btn_img_serverset).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("news.example.org:8080");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper tasks the click posted before the field is read.
        idle();
        assertEquals("news.example.org:8080", ((EditText) login.findViewById(R.id.login_service)).getText().toString());
    }
}
