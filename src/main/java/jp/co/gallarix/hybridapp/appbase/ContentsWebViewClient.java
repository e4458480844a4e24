/*
 * Decides how a WebView navigation is handled natively rather than loaded in place. mailto:
 * becomes an ACTION_SEND intent and "tel" opens externally. For any other URL, _native_* query
 * flags are stripped and then, in a fixed order, select an external app, an internal
 * WebViewActivity, a Custom Tab, closing this activity with a result, or loading another URL in
 * the fragment. handleUrl returns true when it acted and false when it took no action.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

abstract class ContentsWebViewClient extends WebViewClient {
    public final Context context;
    public final ApiBridge apiBridge;
    /**
     * Matches each "key" or "key=value" segment of a query: group 1 is the key and group 3 the
     * value, which is null when there is no "=". "a=1&b" yields ("a","1") and ("b", null).
     */
    public static final Pattern queryParamPattern = Pattern.compile("([^?=&]+)(=([^&]*))?");

    public ContentsWebViewClient(@NonNull Context context, @NonNull ApiBridge bridge) {
        this.context = context;
        this.apiBridge = bridge;
    }

    public boolean handleUrl(WebView view, Uri uri) {
        if (MailTo.isMailTo(uri.toString())) {
            MailTo mt = MailTo.parse(uri.toString());
            String toAddresses = mt.getTo();
            String ccAddresses = mt.getCc();
            String subject = mt.getSubject();
            String body = mt.getBody();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            if (null != toAddresses) {
                // Address lists are split on commas because EXTRA_EMAIL and EXTRA_CC take arrays.
                intent.putExtra(Intent.EXTRA_EMAIL, toAddresses.split(","));
            }
            if (null != ccAddresses) {
                intent.putExtra(Intent.EXTRA_CC, ccAddresses.split(","));
            }
            if (null != subject) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (null != body) {
                intent.putExtra(Intent.EXTRA_TEXT, body);
            }
            return apiBridge.tryStartActivity(intent);
        }
        String scheme = uri.getScheme();
        boolean openExternal = false;
        for (String s : externalSchemes) {
            // If no app accepts the intent, openExternal stays false and the URL continues through
            // the query handling below.
            if (s.equalsIgnoreCase(scheme)) {
                openExternal = apiBridge.tryStartActivity(new Intent(
                        Intent.ACTION_VIEW, uri));
                break;
            }
        }
        if (openExternal) {
            return true;
        }
        // Whether the URL points to the same origin as the current page.
        String currentUrl = view.getUrl();
        boolean isLocal = false;
        if (null != currentUrl) {
            Uri current = Uri.parse(currentUrl);
            String currentScheme = current.getScheme();
            String currentHost = current.getHost();
            if (null != currentScheme && currentScheme.equalsIgnoreCase(scheme)
                    && null != currentHost
                    && currentHost.equalsIgnoreCase(uri.getHost())
                    && current.getPort() == uri.getPort()) {
                isLocal = true;
            }
        }
        Uri.Builder b = uri.buildUpon();
        // The query is cleared and rebuilt from the kept segments, still encoded and in their
        // original order. "/p?_native_open_internal&x=1" becomes "/p?x=1".
        b.clearQuery();
        String query = uri.getEncodedQuery();
        boolean extOpen = false;
        boolean intOpen = false;
        boolean embeddedOpen = false;
        boolean close = false;
        Uri loadUri = null;
        if (null != query) {
            Matcher m = queryParamPattern.matcher(query);
            List<String> keptParams = new ArrayList<>();
            while (m.find()) {
                int c = m.groupCount();
                if (1 != c && 3 != c) {
                    // do nothing
                } else {
                    String key = m.group(1);
                    String value = null;
                    if (3 == c) {
                        value = m.group(3);
                    }
                    if ("_native_open_external".equalsIgnoreCase(key)) {
                        extOpen = true;
                    } else if ("_native_open_internal".equalsIgnoreCase(key)) {
                        intOpen = true;
                    }
                    else if ("_native_open_embedded".equalsIgnoreCase(key)) {
                        embeddedOpen = true;
                    } else if ("_native_close".equalsIgnoreCase(key)) {
                        close = true;
                    } else if ("_native_load_url".equalsIgnoreCase(key)) {
                        if (null != value) {
                            // The value is percent-decoded once before parsing, so a full URL can
                            // be carried inside the query.
                            loadUri = Uri.parse(Uri.decode(value));
                        }
                    } else if ("_native_fullscreen".equalsIgnoreCase(key)
                            || "_native_safari_reader".equalsIgnoreCase(key)
                            || "_native_safari_bar_collapsing".equalsIgnoreCase(key)) {
                        // do nothing
                    } else {
                        keptParams.add(m.group(0));
                    }
                }
            }
            if (!keptParams.isEmpty()) {
                b.encodedQuery(TextUtils.join("&", keptParams));
            }
        }
        Uri processed = b.build();
        // External and embedded opening apply only to other origins. A same-origin URL with those
        // flags falls through to the later branches instead.
        if (extOpen && !isLocal) {
            return apiBridge.tryStartActivity(new Intent(Intent.ACTION_VIEW, processed));
        } else if (intOpen) {
            // When the activity is already internal, this branch does nothing and handleUrl
            // returns false.
            if (BaseActivity.ViewMode.INTERNAL != ((BaseActivity)context).viewMode) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.setAction("action.VIEW_INTERNAL");
                intent.setData(processed);
                try {
                    apiBridge.contentsFragment.launchActivityForResult(
                            intent, new WebViewClosedResultHandler(this, 0));
                    return true;
                } catch (ActivityNotFoundException ex) {
                    return false;
                }
            }
        } else if (embeddedOpen && !isLocal) {
            // Open in a Custom Tab.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
                Bundle bn = new Bundle();
                // The session extra, even with a null binder, is what marks the intent as a Custom
                // Tabs request.
                bn.putBinder("android.support.customtabs.extra.SESSION", null);
                intent.putExtras(bn);
            }
            intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
            Bundle bn = new Bundle();
            intent.putExtras(bn);
            intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0);
            intent.setData(processed);
            try {
                apiBridge.contentsFragment.launchActivityForResult(
                        intent, new WebViewClosedResultHandler(this, 1));
                return true;
            } catch (ActivityNotFoundException ex) {
                return false;
            }
        } else if (close) {
            // Closing only applies in internal mode. A URL under the server root is made relative,
            // for example "/next.html", before it is returned to the caller as the activity
            // result.
            if (BaseActivity.ViewMode.INTERNAL == ((BaseActivity)context).viewMode) {
                BaseActivity activity = (BaseActivity) context;
                Intent intent = new Intent();
                String url = processed.toString();
                ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
                String rootUrl = manager.getRootUrl();
                if (null != rootUrl && url.startsWith(rootUrl)) {
                    Uri.Builder bb = processed.buildUpon();
                    bb.scheme(null);
                    bb.authority(null);
                    processed = bb.build();
                }
                intent.setData(processed);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                return true;
            }
        } else if (null != loadUri) {
            ((BaseActivity)context).loadUrlInFragment(loadUri.toString());
            return true;
        }
        return false;
    }

    public static final String[] externalSchemes = {
            "tel",
    };

}
