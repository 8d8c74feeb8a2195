package com.obrobex.news;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obrobex.stub.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Runs the app against the stand-in news server of stubs/, on a copy of its data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    static final String USER = "zhangwei";
    static final String PASSWORD = "news123";
    static final String CHECKED_USER = "liming";
    static final String CHECKED_PASSWORD = "pass456";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected NewsServer server;
    protected File data;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = temp.newFolder("data");
        Path from = new File("stubs/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        server = new NewsServer(0, data);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String address() {
        return "localhost:" + server.port();
    }

    /** The server offers no newer version, so that the main screen's update check shows nothing. */
    protected void offerNoUpdate() throws Exception {
        Files.write(new File(data, "update.properties").toPath(), "version=1\nname=news-1.apk\n".getBytes());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while the screen's threads work. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(30);
        }
        fail("timed out");
    }

    /** Waits for the latest alert dialog, the login's progress dialog aside. */
    protected static AlertDialog waitForAlert() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The next started activity of that class; others started meanwhile are passed over. */
    protected Intent waitForActivity(Class<?> activity) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Fills the login screen with this server, the name and the password, and presses login. */
    protected LoginActivity submitLogin(String name, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_service)).setText(address());
        ((EditText) login.findViewById(R.id.login_username_edit)).setText(name);
        ((EditText) login.findViewById(R.id.login_password_edit)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Logs in through the login screen and returns the intent of the screen that follows. */
    protected Intent login(String name, String password, Class<?> next) throws InterruptedException {
        submitLogin(name, password);
        return waitForActivity(next);
    }

    /** The settings screen, laid out. */
    protected static SoftParameterSetActivity openSettings() {
        SoftParameterSetActivity settings = Robolectric.buildActivity(SoftParameterSetActivity.class).setup().get();
        idle();
        return settings;
    }

    /** Clicks a row of the settings list as the user would, and returns the row. */
    protected static View clickRow(SoftParameterSetActivity settings, int position) {
        ListView list = settings.findViewById(R.id.soft_listview);
        View row = list.getChildAt(position);
        list.performItemClick(row, position, position);
        idle();
        return row;
    }

    /** Logs the first user in and opens the main screen as the login screen hands it on. */
    protected MainActivity loginToMain() throws InterruptedException {
        return Robolectric.buildActivity(MainActivity.class, login(USER, PASSWORD, MainActivity.class)).setup().get();
    }
}
