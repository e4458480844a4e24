/*
 * Starts the app through AppHost, fetches the URL its WebView loaded over HTTP, and prints the
 * URL, the status code and the first line of the body. An empty body prints an empty line.
 */
package jp.dalsafen.app.dalsafen;

import java.nio.charset.StandardCharsets;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the app under Robolectric, its host here, and prints what it
 * shows: the URL its WebView loaded and what the local server returns for it.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        BaseActivity activity = AppHost.start();
        String url = AppHost.loadedUrl(activity);
        Object[] response = AppHost.get(url);
        // The body is decoded as UTF-8 whatever charset the response names.
        String body = new String((byte[]) response[1], StandardCharsets.UTF_8);
        System.out.println("WebView loaded: " + url);
        System.out.println("Local server answered: HTTP " + response[0]);
        System.out.println(body.isEmpty() ? "" : body.lines().findFirst().orElse(""));
    }
}
