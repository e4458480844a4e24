package jp.co.gallarix.hybridapp.appbase;

/**
 * The internal view: opened with action.VIEW_INTERNAL and the URL as data, it shows that URL in
 * its own contents fragment (BaseActivity.handleIntent) until a _native_close link finishes it.
 */
public class WebViewActivity extends BaseActivity {
}
