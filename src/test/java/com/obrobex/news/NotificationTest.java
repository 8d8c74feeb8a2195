/*
 * Drives the notification flow end to end under Robolectric. Logging in starts
 * NotificationService, which schedules a repeating alarm. Each firing is routed through the
 * service's getmsg start, and a row appended to news.txt becomes a notification. The test then
 * checks what tapping the notification, dismissing it and using the settings switch each do.
 * runStartedService acts as Android's service dispatch by draining the shadow application's queue
 * of started-service intents. fireAlarm chains firing, idling and that dispatch.
 */
package com.obrobex.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class NotificationTest extends AppTestSupport {

    /**
     * Built on the first matching start and reused after that, so every later startCommand reaches
     * the same NotificationService object, as a single running service would; it stays null until
     * runStartedService first matches.
     */
    private ServiceController<NotificationService> service;

    /** Runs the next service start with that action as Android would: in the one running service. */
    private void runStartedService(String action) {
        Intent next;
        // Each pass consumes one queued intent, so any non-matching starts ahead of the match are
        // dropped and are not seen by later calls.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // With a null action, any intent with an explicit component matches; otherwise the
            // action must be equal exactly, such as "com.obrobex.news.notification.getmsg".
            boolean match = action == null ? next.getComponent() != null : action.equals(next.getAction());
            if (match) {
                // Resolving through the package manager checks that the manifest routes this
                // intent to NotificationService, not just that the Java class exists.
                assertEquals(NotificationService.class.getName(),
                        app.getPackageManager().resolveService(next, 0).serviceInfo.name);
                if (service == null) {
                    service = Robolectric.buildService(NotificationService.class, next).create();
                }
                service.withIntent(next).startCommand(0, 1);
                return;
            }
        }
        // Reached when the queue runs dry without a match, including when it was empty to begin
        // with.
        fail("no service started with " + action);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private void fireAlarm() {
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // idle() lets the work the alarm triggers run, so the service start it causes is already
        // queued when runStartedService looks for it.
        idle();
        runStartedService("com.obrobex.news.notification.getmsg");
    }

    @Test
    public void newsReachesTheUserFromAlarmToArticle() throws Exception {
        loginToMain();
        runStartedService(null);
        // The default check interval is 10 minutes, which is 10 * 60 * 1000 = 600000 ms.
        assertEquals(10 * 60 * 1000, alarms().peekNextScheduledAlarm().interval);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        fireAlarm();
        // Before the new row is appended, a check posts no notification at all.
        assertEquals(0, shadowOf(manager).size());

        // APPEND keeps the existing rows; the fields are tab-separated in server column order: ID
        // 13, IlID il01, DcID dc1003, IsShowComment 1, IsAllowComment 0.
        Files.write(new File(data, "news.txt").toPath(),
                "13\twp01\t公司新闻\til01\tdc1003\t新年放假安排\t1\t0\t2\t2026-12-16 09:00:00\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        fireAlarm();
        // The notification id is the news ID, 13.
        Notification notification = shadowOf(manager).getNotification(13);
        assertNotNull(notification);
        assertEquals("新年放假安排", notification.tickerText.toString());

        // Building MainActivity from the contentIntent's saved intent stands for the user's tap.
        MainActivity tapped = Robolectric.buildActivity(MainActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // The tap leads on to a MainActivity start carrying the article: the comment flags come
        // from the row, and the url ends with its IlID and DcID.
        Intent article = waitForActivity(MainActivity.class);
        assertEquals("browse", article.getStringExtra("tag"));
        assertEquals("1", article.getStringExtra("isshowcomment"));
        assertEquals("0", article.getStringExtra("isallowcomment"));
        assertTrue(article.getStringExtra("url").endsWith("&ILID=il01&dcid=dc1003"));
        assertFalse(tapped.isFinishing());

        // The service's static list holds the IDs of the notifications it shows; sending
        // deleteIntent, as a swipe-away does, removes "13" once idle runs.
        assertTrue(NotificationService.list.contains("13"));
        notification.deleteIntent.send();
        idle();
        assertFalse(NotificationService.list.contains("13"));

        // switching notifications off in settings cancels the alarm
        clickRow(openSettings(), 0);
        // Row 0 is the notification switch; the service start it causes must cancel every
        // scheduled alarm.
        runStartedService("com.obrobex.news.notification.service");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
