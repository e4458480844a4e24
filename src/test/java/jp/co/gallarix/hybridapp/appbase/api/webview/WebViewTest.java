/*
 * Starts the host app and, through the webview API, loads a relative path. The test checks that
 * the path resolves against the entry URL, then exercises canGoBack, goBack, canGoForward,
 * goForward and reload. The back, forward and reload calls are counted on Robolectric's
 * ShadowWebView, and loadUrl without url answers error 1. History entries are pushed by hand, so
 * the can-go answers depend on them.
 */
package jp.co.gallarix.hybridapp.appbase.api.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import jp.co.gallarix.hybridapp.appbase.api.PageSession;
import jp.dalsafen.app.dalsafen.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The webview API. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    @Test
    public void loadUrlOfAPathLoadsItFromTheServerThenBackForwardAndReloadAct() throws Exception {
        PageSession page = PageSession.start();
        String entry = AppHost.loadedUrl(page.activity);
        ShadowWebView webView = shadowOf(page.fragment.webView);
        // The host's WebView keeps no history of its own: record the loads as an engine would.
        webView.pushEntryToHistory(entry);
        page.initApi("webview", "w1", "{}");

        page.invokeApi("w1", "loadUrl", "t1", "{\"url\": \"sub/page.html\"}");
        page.success("t1");
        // For example, .../index.html becomes .../sub/page.html, so the path is resolved against
        // the folder of the entry page.
        assertEquals(entry.replace("index.html", "sub/page.html"), AppHost.loadedUrl(page.activity));
        // Recording this load as a second history entry gives canGoBack something to go back to.
        webView.pushEntryToHistory(AppHost.loadedUrl(page.activity));
        page.invokeApi("w1", "canGoBack", "t2", null);
        assertTrue(page.success("t2").getBoolean(0));

        page.invokeApi("w1", "goBack", "t3", null);
        page.success("t3");
        assertEquals(1, webView.getGoBackInvocations());
        page.invokeApi("w1", "canGoForward", "t4", null);
        // After one goBack, the recorded second entry lies ahead, so going forward is possible.
        assertTrue(page.success("t4").getBoolean(0));
        page.invokeApi("w1", "goForward", "t5", null);
        page.success("t5");
        assertEquals(1, webView.getGoForwardInvocations());
        page.invokeApi("w1", "reload", "t6", null);
        page.success("t6");
        assertEquals(1, webView.getReloadInvocations());

        // An empty object lacks url and answers 1.
        page.invokeApi("w1", "loadUrl", "t7", "{}");
        assertEquals(1, page.error("t7"));
    }
}
