/*
 * Tests the main screen, which shows news pages in a WebView, after a real login against the local
 * server. Helpers read the WebView's last loaded URL, fetch the JavaScript bridge registered as
 * AndroidOpe, and call that bridge either directly or from another thread as a page would.
 * Articles are opened by calling the bridge's OpenUrlInNewActivity and building the MainActivity
 * it starts, so each article test works on a second instance. The cases cover the session page and
 * notifications, a refused session, article titles and comment counts, posting comments and their
 * limits, attachment downloads, the update offer and the cleanup of old files.
 */
package com.obrobex.news;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivityTest extends AppTestSupport {

    /**
     * Download path template handed to the bridge with its placeholders unfilled.
     */
    private static final String DOWNLOAD = "/mobile/Download.ashx?uploadmode={uploadmode}&afiid={afiid}";

    private static String lastUrl(MainActivity activity) {
        // Robolectric's WebView shadow records every loadUrl, javascript: URLs included, so this
        // is the last thing the activity asked the page to load or run.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static MainActivity.JavaContactPlugin bridge(MainActivity activity) {
        // The object the activity registered under the name AndroidOpe; the cast fails if
        // something of another type was registered.
        return (MainActivity.JavaContactPlugin) shadowOf((WebView) activity.findViewById(R.id.webview))
                .getJavascriptInterface("AndroidOpe");
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Calls the bridge as a page does, from the WebView's own thread, then lets the main thread run. */
    private static void fromPage(Runnable call) throws Exception {
        // get blocks until the call has run and rethrows its failure wrapped in an
        // ExecutionException, so a bridge exception fails the test.
        ExecutorService page = Executors.newSingleThreadExecutor();
        page.submit(call).get();
        page.shutdown();
        idle();
    }

    /** An article that a page opens through the bridge, started as MainActivity starts it. */
    private MainActivity openArticle(MainActivity main, String isAllowComment) throws InterruptedException {
        // The fifth argument is isAllowComment, and "3" is the comment count that the new screen
        // shows on its right button.
        bridge(main).OpenUrlInNewActivity("/mobile/Browser.aspx?title=$$DC_Title$$&dcid=dc1001", "公司新闻",
                "dc1001", "1", isAllowComment, "3", "");
        // The started intent is built into a second MainActivity so the article screen can be
        // inspected on its own.
        return Robolectric.buildActivity(MainActivity.class, waitForActivity(MainActivity.class)).setup().get();
    }

    @Test
    public void mainScreenLoadsTheSessionPageAndStartsNotifications() throws Exception {
        MainActivity main = loginToMain();
        // The first page sets the session: theme, the login ID from the login, user 1001 and the
        // URL-encoded home list as the target.
        assertEquals("http://" + address() + "/mobile/SetSession.aspx?mobiletheme=mobile_blue&loginid="
                + LoginActivity.LoginUser.getLoginid() + "&userid=1001&targeturl="
                + URLEncoder.encode("/mobile/HomeList.aspx?page=home", "UTF-8"), lastUrl(main));
        // Starting the main screen also starts NotificationService.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the news server's links open in the page; others go to the browser, away from the bridge
        WebView web = main.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String news = "http://" + address() + "/mobile/Browser.aspx?dcid=dc1001";
        // A link on the news server loads in the same WebView.
        client.shouldOverrideUrlLoading(web, news);
        assertEquals(news, lastUrl(main));
        // The outside link returns true, leaves the page on the news URL and starts an activity
        // carrying that URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example.org/page.html"));
        assertEquals(news, lastUrl(main));
        assertEquals("http://other.example.org/page.html", shadowOf(app).getNextStartedActivity().getDataString());

        main.findViewById(R.id.btn_leftbtn).performClick();
        // The left button reloads the page exactly once.
        assertEquals(1, shadowOf((WebView) main.findViewById(R.id.webview)).getReloadInvocations());
        main.findViewById(R.id.btn_rightbtn).performClick();
        // On the main list the right button opens settings; on an article it opens comments
        // instead, as below.
        waitForActivity(SoftParameterSetActivity.class);

        // The first back press only shows the exit toast; the second finishes the screen.
        main.onBackPressed();
        assertEquals(app.getString(R.string.exit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void refusedSessionLogsOutToLogin() throws Exception {
        // Saved as logged in but with a changed password, so the server refuses; the screen must
        // clear isloginin and return to login in reload mode.
        app.getSharedPreferences("logininfo", Context.MODE_PRIVATE).edit().putString("serverip", address())
                .putString("username", USER).putString("userpwd", "changed").putString("userid", "1001")
                .putBoolean("isloginin", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("reload", waitForActivity(LoginActivity.class).getStringExtra("mode"));
        assertTrue(main.isFinishing());
        assertFalse(app.getSharedPreferences("logininfo", Context.MODE_PRIVATE).getBoolean("isloginin", true));
    }

    @Test
    public void bridgeOpensAnArticleWithItsCommentButton() throws Exception {
        MainActivity main = loginToMain();
        // Fixed answers the bridge gives pages: app ID, version and use mode.
        assertEquals("NEWS", bridge(main).GetAppID());
        assertEquals("1", bridge(main).GetAppVersion());
        assertEquals("cs", bridge(main).GetUseMode());

        MainActivity article = openArticle(main, "1");
        // The article screen's latest load is a javascript: URL rather than a page address.
        assertTrue(lastUrl(article).startsWith("javascript:"));
        assertEquals("公司新闻", text(article, R.id.title_text));
        // The count 3 given to openArticle becomes the button text, trailing spaces included.
        assertEquals("3条评论   ", text(article, R.id.btn_rightbtn_text));
        bridge(article).SetToolBarTitle("年终总结");
        // idle lets any work the call posted to the main looper finish before the title is read.
        idle();
        assertEquals("年终总结", text(article, R.id.title_text));

        article.findViewById(R.id.btn_rightbtn).performClick();
        Intent comments = waitForActivity(MainActivity.class);
        // The comments screen is another MainActivity, opened on the CommentList page for the same
        // dcid and tagged comment.
        assertEquals("/mobile/CommentList.aspx?page=comment&dcid=dc1001", comments.getStringExtra("url"));
        assertEquals("comment", comments.getStringExtra("tag"));

        // the page asks to go back while an attachment's progress shows
        article.findViewById(R.id.linerDownLoadProgressBar).setVisibility(View.VISIBLE);
        idle();
        // true means the page can go back: the activity hides the progress bar and calls
        // backForAndroid in the page; false finishes the screen.
        fromPage(() -> bridge(article).CheckIsCanGoBackForAndroid(true));
        assertEquals("javascript:backForAndroid()", lastUrl(article));
        assertEquals(View.GONE, article.findViewById(R.id.linerDownLoadProgressBar).getVisibility());
        assertFalse(article.isFinishing());
        fromPage(() -> bridge(article).CheckIsCanGoBackForAndroid(false));
        assertTrue(article.isFinishing());
    }

    @Test
    public void commentIsPostedThroughThePage() throws Exception {
        MainActivity article = openArticle(loginToMain(), "1");
        // isAllowComment 1 shows the comment area, and its button opens the input box.
        assertEquals(View.VISIBLE, article.findViewById(R.id.commentArea).getVisibility());
        article.findViewById(R.id.btnForComment).performClick();
        View box = article.findViewById(R.id.commentInnerLayout);
        assertEquals(View.VISIBLE, box.getVisibility());

        ((EditText) article.findViewById(R.id.commentEditText)).setText("好'文章");
        article.findViewById(R.id.commentBtnOK).performClick();
        // The single quote is escaped with a backslash so the text stays inside the JavaScript
        // string literal; browse is passed as the second argument.
        assertEquals("javascript:PostCommentContent('好\\'文章','browse');", lastUrl(article));

        // Result 1 closes the box, clears the text and opens a comments screen.
        bridge(article).AfterPostComment("1", "browse");
        idle();
        assertEquals(View.GONE, box.getVisibility());
        assertEquals("", text(article, R.id.commentEditText));
        assertEquals("comment", waitForActivity(MainActivity.class).getStringExtra("tag"));

        // A new count from the page refreshes the button text.
        bridge(article).AfterGetCommentCount("4");
        idle();
        assertEquals("4条评论   ", text(article, R.id.btn_rightbtn_text));
    }

    @Test
    public void commentRulesAndFailures() throws Exception {
        // With no update offered, the latest alert on screen can only be the comment one.
        offerNoUpdate();
        MainActivity article = openArticle(loginToMain(), "1");
        // Kept so that a refused post shows up as no new load.
        String posted = lastUrl(article);
        // each character outside ASCII counts two: 251 of them are over the 500 limit, 250 are not
        ((EditText) article.findViewById(R.id.commentEditText)).setText("评".repeat(251));
        article.findViewById(R.id.commentBtnOK).performClick();
        // Too long: nothing is loaded and an alert shows coment_character.
        assertEquals(posted, lastUrl(article));
        assertEquals(app.getString(R.string.coment_character),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) article.findViewById(R.id.commentEditText)).setText("评".repeat(250));
        article.findViewById(R.id.commentBtnOK).performClick();
        // 250 characters count 500, exactly at the limit, so this one is posted.
        assertTrue(lastUrl(article).startsWith("javascript:PostCommentContent('评"));

        // Result 0 shows coment_postfail instead of closing the box.
        bridge(article).AfterPostComment("0", "browse");
        idle();
        assertEquals(app.getString(R.string.coment_postfail),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the keyboard going away (the screen growing again) closes the comment box
        article.findViewById(R.id.btnForComment).performClick();
        View root = article.findViewById(R.id.root_layout);
        // Two layout passes with different heights change the root's size twice, first shrinking
        // to 400 and then growing to 800.
        root.layout(0, 0, 480, 400);
        root.layout(0, 0, 480, 800);
        idle();
        assertEquals(View.GONE, article.findViewById(R.id.commentInnerLayout).getVisibility());

        // isAllowComment 0 hides the comment area entirely.
        MainActivity closed = openArticle(loginToMain(), "0");
        assertEquals(View.GONE, closed.findViewById(R.id.commentArea).getVisibility());
    }

    @Test
    public void attachmentIsDownloadedAndOpened() throws Exception {
        // Registered so the downloaded file's txt extension resolves to text/plain.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        offerNoUpdate(); // so that nothing but the download posts to the screen
        MainActivity main = loginToMain();
        idle();
        bridge(main).DownLoadFile("http", "1001", "会议通知.txt", DOWNLOAD);
        // runOneTask runs only the first posted task, which shows the progress bar; idle would
        // also run later tasks that may hide it again.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, main.findViewById(R.id.linerDownLoadProgressBar).getVisibility());
        Intent[] chooser = new Intent[1];
        // Started intents are drained one by one until a chooser turns up; any others are passed
        // over.
        waitFor(() -> (chooser[0] = shadowOf(app).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        // The chooser wraps the view intent that names the file and its type.
        Intent view = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        File file = new File(view.getData().getPath());
        assertEquals("会议通知.txt", file.getName());
        // The saved file must match the served attachment byte for byte, and the progress bar's
        // maximum must equal its length.
        byte[] served = Files.readAllBytes(new File(data, "attachments/1001").toPath());
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        assertEquals(served.length, ((ProgressBar) main.findViewById(R.id.downloadbar)).getMax());
        assertEquals(View.GONE, main.findViewById(R.id.linerDownLoadProgressBar).getVisibility());
    }

    @Test
    public void missingAttachmentEndsInDownError() throws Exception {
        MainActivity main = loginToMain();
        // a file of that name, without an extension, is already here
        Files.write(new File(app.getFilesDir(), "缺失").toPath(), new byte[] {1});
        // ID 9999 has no attachment on the server, so the download fails with down_error, the bar
        // hidden and the static stop flag left set.
        bridge(main).DownLoadFile("http", "9999", "缺失", DOWNLOAD);
        waitFor(() -> app.getString(R.string.down_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, main.findViewById(R.id.linerDownLoadProgressBar).getVisibility());
        assertTrue(MainActivity.isStopDownLoadThread);
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        loginToMain();
        // Without offerNoUpdate the server offers a newer version, so an update alert follows the
        // login, listing the version's notes under update_msg_content.
        AlertDialog notice = waitForAlert();
        assertEquals(app.getString(R.string.update_msg_content) + "\n新闻列表加载更快\n附件下载显示进度",
                shadowOf(notice).getMessage().toString());
        // Accepting downloads news-2.apk into the files folder and starts an intent typed as an
        // Android package archive.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent[] install = new Intent[1];
        waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null
                && "application/vnd.android.package-archive".equals(install[0].getType()));
        File apk = new File(install[0].getData().getPath());
        assertEquals(new File(app.getFilesDir(), "news-2.apk"), apk);
        assertArrayEquals(Files.readAllBytes(new File(data, "news-2.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void startDeletesAttachmentsOlderThanFiveDays() throws Exception {
        // Six days ago, past the five-day limit.
        long old = System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000;
        File dir = app.getFilesDir();
        File oldDoc = new File(dir, "old.doc");
        File newDoc = new File(dir, "new.doc");
        File oldId = new File(dir, "registnews.aa");
        File oldApk = new File(dir, "news-1.apk");
        File oldBare = new File(dir, "README");
        // Only newDoc keeps the current time.
        for (File f : new File[] {oldDoc, newDoc, oldId, oldApk, oldBare}) {
            Files.write(f.toPath(), new byte[] {1});
            if (f != newDoc) {
                assertTrue(f.setLastModified(old));
            }
        }
        // Only the old .doc is removed; the file ID, the APK and the file without an extension
        // survive although they are just as old.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The test polls for the deletion rather than checking once after setup.
        waitFor(() -> !oldDoc.exists());
        assertTrue(newDoc.exists() && oldId.exists() && oldApk.exists() && oldBare.exists());
    }
}
