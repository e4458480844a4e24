/*
 * Drives the launch activity through AppHost and checks that the bundled contents.zip is installed
 * under the no-backup files folder, served from a localhost URL and shown in the WebView. A
 * contents.config.json written into the installed folder must then change the loaded URL, the user
 * agent, the status bar colour, the orientation and the secure-window flag from page to page. A
 * stop and start of the activity must keep the installed contents and the loaded page.
 * installedContents rebuilds the install path from the SHA-256 of the bundled asset, so the tests
 * find the same folder the app chose.
 */
package jp.co.gallarix.hybridapp.appbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import jp.dalsafen.app.dalsafen.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, and the contents.config.json rules the start applies. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    private static File installedContents(BaseActivity activity) throws Exception {
        byte[] zip;
        try (InputStream in = activity.getAssets().open("contents.zip")) {
            zip = in.readAllBytes();
        }
        // The folder name is the hex SHA-256 of the asset; the "contents/9/" prefix is used as it
        // stands.
        String digest = ContentsManager.toHex(MessageDigest.getInstance("SHA-256").digest(zip));
        return new File(activity.getNoBackupFilesDir(), "contents/9/" + digest);
    }

    @Test
    public void launcherInstallsServesAndShowsTheBundledContents() throws Exception {
        BaseActivity activity = AppHost.start();

        File index = new File(installedContents(activity), "index.html");
        assertTrue(index.isFile());
        String url = AppHost.loadedUrl(activity);
        // Any port is accepted; only the host and the path are fixed.
        assertTrue(url, url.matches("http://localhost:\\d+/index\\.html"));
        Object[] response = AppHost.get(url);
        assertEquals(200, response[0]);
        // response[0] holds the status and response[1] the body bytes, which must equal the
        // installed file, so the server reads from this folder.
        assertArrayEquals(Files.readAllBytes(index.toPath()), (byte[]) response[1]);
    }

    @Test
    public void configRulesApplyToTheShownPages() throws Exception {
        BaseActivity activity = AppHost.start();
        // The file is written after the start, yet the assertions below expect its rules to apply
        // to the pages shown afterwards.
        Files.write(new File(installedContents(activity), "contents.config.json").toPath(), (
                "{\"statusBar\": [{\"url\": \"^/index\", \"background\": \"#FF112233\"}],"
                + " \"customUserAgent\": \"Dalsafen/$APP_ID/$APP_VERSION\","
                + " \"urlModifier\": [{\"pattern\": \"^/old/(.*)$\", \"target\": \"/new/$1\"}],"
                + " \"orientation\": [{\"url\": \"^/index\", \"preferred\": \"landscape\"}],"
                + " \"secureUrl\": [{\"url\": \"^/index\"}]}").getBytes(StandardCharsets.UTF_8));
        ContentsFragment fragment = activity.getContentsFragment();
        WebView webView = fragment.webView;
        String root = ContentsManager.getInstance().getRootUrl();

        // URL modifier and user agent, as the fragment loads a URL.
        fragment.initialUrl = "/old/page.html";
        fragment.loadInitialUrl();
        // The pattern ^/old/(.*)$ with target /new/$1 turns /old/page.html into /new/page.html,
        // which is then loaded under the root URL, and the root already ends in a slash.
        assertEquals(root + "new/page.html", shadowOf(webView).getLastLoadedUrl());
        // $APP_ID and $APP_VERSION are expected to be replaced by the application id and version
        // string, with the custom part appended to the WebView's default agent after a space.
        assertEquals(fragment.defaultUserAgent + " Dalsafen/jp.dalsafen.app.dalsafen/1.0",
                webView.getSettings().getUserAgentString());

        // Status bar colour: the rule for /index, the theme's colour elsewhere.
        int themeColor = ContentsManager.getInstance().defaultBackgroundColor;
        activity.applySystemBars(root + "index.html");
        // The int literal 0xFF112233 is negative in Java, but it is the same ARGB value as the
        // rule's "#FF112233".
        assertEquals(0xFF112233, activity.getWindow().getStatusBarColor());
        activity.applySystemBars(root + "other.html");
        assertEquals(themeColor, activity.getWindow().getStatusBarColor());

        // Orientation and secure URL, as a page starts loading.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, root + "index.html", null);
        AppHost.idleUntil(() -> true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, root + "other.html", null);
        AppHost.idleUntil(() -> true);
        // With no rule matching other.html, the orientation goes back to SCREEN_ORIENTATION_SENSOR
        // and FLAG_SECURE is cleared, so the rules are applied again on each page start and do not
        // stick.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // A plain orientation (a root rule) applies to every page.
        ContentsManager.getInstance().config = new ContentsConfig(activity, new JSONObject("{\"orientation\": \"landscape\"}"));
        shadowOf(webView).getWebViewClient().onPageStarted(webView, root + "other.html", null);
        AppHost.idleUntil(() -> true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void aSecondStartKeepsTheInstalledContentsAndThePage() throws Exception {
        BaseActivity.securityProviderReady = true; // as on a device with Google Play services
        try {
            BaseActivity activity = AppHost.start();
            String page = AppHost.loadedUrl(activity) + "?x=1";
            activity.getContentsFragment().webView.loadUrl(page);

            // Stopping and starting the same controller must leave contentsState at
            // CONTENTS_LOADED and keep the page with ?x=1, rather than reinstalling or reloading
            // the initial URL.
            AppHost.controller.stop();
            AppHost.controller.start();
            assertEquals(BaseActivity.ContentsState.CONTENTS_LOADED, activity.contentsState);
            AppHost.idleUntil(() -> true);
            assertEquals(page, AppHost.loadedUrl(activity));
        } finally {
            // The flag is static and would carry into later tests, so it is restored even when an
            // assertion fails.
            BaseActivity.securityProviderReady = false;
        }
    }
}
