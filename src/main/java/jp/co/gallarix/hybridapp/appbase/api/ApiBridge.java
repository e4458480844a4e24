/*
 * Connects a WebView page to native API executors through methods the page calls from JavaScript,
 * and answers the page by building scripts that call page functions by name. startSession gives
 * the page a fresh session id and device, app and WebView details; initApi and invokeApi then
 * create executors and run their methods through ApiManager. Calls that arrive with no active
 * session, no executor yet, or missing runtime permissions are held in pendingInstances and
 * pendingInvocations, and flushPendingCalls replays them later. Lifecycle and history hooks pause,
 * resume or release executors and send events to the page of the current session.
 */
package jp.co.gallarix.hybridapp.appbase.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.ArraySet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.gallarix.hybridapp.appbase.ApplicationPreferences;
import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.ContentsConfig;
import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import capture.IntentLauncher;

public final class ApiBridge {
  private static final String TAG = "HybridApp_ApiBridge";
  public final WebView webView;
  public final ContentsFragment contentsFragment;

  /**
   * The page's five functions, in the order of startSession's "f": start(sessionId, platform)
   * answers true to take the session; init(sessionId, instanceId, methodName, args...) runs a page
   * method that native code calls (ApiExecutor.invokeScript); error(sessionId, instanceId,
   * transactionId, {code, message}) fails a call; close(sessionId, instanceId, transactionId,
   * results...) answers a call's success (ApiExecutor.fireEvent); event(sessionId, eventName,
   * args?) delivers an app event.
   */
  public static class FunctionNames {
    public final String initName;
    public final String closeName;
    public final String eventName;
    public final String errorName;

    /**
     * Parameters follow the order of startSession's "f" array; startName is accepted but not
     * stored here.
     */
    public FunctionNames(String startName, String initName, String errorName, String closeName, String eventName) {
      this.initName = initName;
      this.errorName = errorName;
      this.closeName = closeName;
      this.eventName = eventName;
    }
  }

  /**
   * Id of the session the bridge serves now; while null, sendErrorCallback and dispatchEvent do
   * nothing and initApi and invokeApi queue their calls instead of running them.
   */
  public String sessionId;
  /**
   * Keyed by session id; sendErrorCallback and dispatchEvent look names up with the current
   * sessionId and do nothing when no entry exists.
   */
  public final Map<String, FunctionNames> functionNamesBySession = Collections.synchronizedMap(new HashMap<>());
  /**
   * Maps each key passed to ApiManager.releaseExecutors to a content path; onHistoryUpdated drops
   * entries whose path has left the back/forward history.
   */
  public final Map<String, String> instanceUrls = Collections.synchronizedMap(new HashMap<>());

  /**
   * Content path from ContentsManager for the last history update; startSession uses it to choose
   * the status and navigation bar rules.
   */
  public String currentUrl;
  /**
   * Records a close that arrived while no session was active; both fields are reset once a close
   * event is sent.
   */
  public boolean pendingClose = false;
  public String pendingUrl = null;
  /**
   * With a session and url "a.html" this sends "webviewclosed" with {"url":"a.html"}; a null url
   * sends the event with no argument object.
   */
  public void onWebViewClosed(String url) {
    if (this.sessionId == null) {
      this.pendingClose = true;
      this.pendingUrl = url;
    } else {
      this.pendingClose = false;
      this.pendingUrl = null;
      Map<String, Object> args = null;
      if (url != null) {
        args = new HashMap<>();
        args.put("url", url);
      }
      this.dispatchEvent("webviewclosed", args);
    }
  }

  public interface CallbackResult<T> {
    void onResult(final T result);
  }

  /**
   * An initApi request kept in pendingInstances until flushPendingCalls can obtain its executor.
   */
  public static class InstanceInfo {
    public final String sessionId;
    public final String className;
    public final String instanceId;
    public final Object args;

    public InstanceInfo(String sessionId, String className, String instanceId, Object args) {
      this.sessionId = sessionId;
      this.className = className;
      this.instanceId = instanceId;
      this.args = args;
    }
  }

  /**
   * An invokeApi request kept in pendingInvocations while there is no session, no executor, or a
   * missing permission.
   */
  public static class InvokeInfo {
    public final String sessionId;
    public final String instanceId;
    public final String methodName;
    public final String transactionId;
    public final Object args;

    public InvokeInfo(String sessionId, String instanceId, String methodName, String transactionId, Object args) {
      this.sessionId = sessionId;
      this.instanceId = instanceId;
      this.methodName = methodName;
      this.transactionId = transactionId;
      this.args = args;
    }
  }

  /**
   * Every iteration below holds the list's own lock, since a synchronized list does not lock its
   * iterator.
   */
  public final List<InstanceInfo> pendingInstances = Collections.synchronizedList(new ArrayList<>());
  public final List<InvokeInfo> pendingInvocations = Collections.synchronizedList(new ArrayList<>());

  public ApiBridge(ContentsFragment contentsFragment, WebView webView) {
    this.contentsFragment = contentsFragment;
    this.webView = webView;
  }

  /**
   * Collects the content paths of every history entry, skipping entries whose path is null, then
   * releases executors for entries missing from that list; with history [a, b] and entries {k1: a,
   * k2: c}, only k2 is released.
   */
  public void onHistoryUpdated(WebView web, String url) {
    ContentsManager cm = ContentsManager.getInstance();
    this.currentUrl = cm.getContentsPath(url);
    // If no history list is returned, only currentUrl changes and no executor is released.
    WebBackForwardList backForwardList = web.copyBackForwardList();
    if (backForwardList != null) {
      List<String> targetUrls = new ArrayList<>();
      int size = backForwardList.getSize();
      int index = backForwardList.getCurrentIndex();
      for (int i=0; i<size; i++) {
        WebHistoryItem item = backForwardList.getItemAtIndex(i);
        String contentsPath = cm.getContentsPath(item.getUrl());
        if (contentsPath != null) {
          targetUrls.add(contentsPath);
        }
      }
      // Release instances whose page is no longer in the history
      synchronized (instanceUrls) {
        // Keys are gathered first and removed afterwards, because removing from the map while
        // iterating its entry set would throw ConcurrentModificationException.
        List<String> unusedKeys = new ArrayList<>();
        for (Map.Entry<String, String> entry : instanceUrls.entrySet()) {
          if (!targetUrls.contains(entry.getValue())) {
            unusedKeys.add(entry.getKey());
          }
        }
        for (String key : unusedKeys) {
          ApiManager.InstanceHolder.INSTANCE.releaseExecutors(key);
          instanceUrls.remove(key);
        }
      }
    }
  }

  /**
   * Pauses executors of all sessions, not only the current one, while holding the executors map
   * lock, then sends "pause" to the current session's page.
   */
  public void onPause() {
    ApiManager apiMgr = ApiManager.InstanceHolder.INSTANCE;
    synchronized (apiMgr.executors) {
      for (Map<String, ApiExecutor> executorMap : apiMgr.executors.values()) {
        for (ApiExecutor e : executorMap.values()) {
          e.onPause();
        }
      }
    }
    this.dispatchEvent("pause", null);
  }

  /**
   * Mirrors onPause: resumes executors of all sessions, then sends "resume".
   */
  public void onResume() {
    ApiManager apiMgr = ApiManager.InstanceHolder.INSTANCE;
    synchronized (apiMgr.executors) {
      for (Map<String, ApiExecutor> executorMap : apiMgr.executors.values()) {
        for (ApiExecutor e : executorMap.values()) {
          e.onResume();
        }
      }
    }
    this.dispatchEvent("resume", null);
  }

  @JavascriptInterface
  public void startSession(String jsonData) {
    if (jsonData == null) {
      return;
    }
    Context context = contentsFragment.getContext();
    if (context == null) {
      return;
    }
    final String apiVersion;
    final int pageType;
    final String startFunc;
    final String initFunc;
    final String errorFunc;
    final String closeFunc;
    final String eventFunc;
    try {
      JSONObject o = new JSONObject(jsonData);
      apiVersion = o.getString("v");
      pageType = o.getInt("p");
      JSONArray a = o.getJSONArray("f");
      if (5 > a.length()) {
        return;
      }
      startFunc = a.getString(0);
      initFunc = a.getString(1);
      errorFunc = a.getString(2);
      closeFunc = a.getString(3);
      eventFunc = a.getString(4);
    } catch (JSONException e) {
      return;
    }

    // A 36-character UUID with its four dashes removed gives 32 lowercase hex characters.
    final String sessionId = UUID.randomUUID().toString().replace("-", "").toLowerCase();

    Map<String, Object> o = new HashMap<>();
    o.put("platformName", "Android");
    o.put("platformVersion", android.os.Build.VERSION.RELEASE);
    o.put("deviceName", android.os.Build.MODEL);
    o.put("uuid", ApplicationPreferences.getInstance().getUuid(context));
    o.put("baseVersion", "0.9.6");
    o.put("contentsVersion", ContentsManager.getInstance().currentVersion);
    // If the package lookup fails, appIdentifier may already be set while both version keys are
    // left out.
    try {
      Context applicationContext = context.getApplicationContext();
      String packageName = applicationContext.getPackageName();
      o.put("appIdentifier", packageName);
      PackageManager packageManager = applicationContext.getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
      o.put("appVersionString", packageInfo.versionName);
      // Android P and later report the long version code; earlier releases use the int field.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        o.put("appVersionCode", packageInfo.getLongVersionCode());
      } else {
        o.put("appVersionCode", packageInfo.versionCode);
      }
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    // Look up the WebView provider package, via reflection on older releases
    PackageInfo packageInfo = null;
    // Android O and later have a public call; older releases reach hidden WebViewFactory or
    // WebViewUpdateService methods by reflection, and any failure leaves webViewVersion out of the
    // details.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      packageInfo = WebView.getCurrentWebViewPackage();
    } else {
      String packageName = null;
      try {
        packageInfo = (PackageInfo) Class.forName("android.webkit.WebViewFactory").getMethod("getLoadedPackageInfo").invoke(null);
        if (packageInfo == null) {
          // When no package is loaded yet, only the package name is fetched (WebViewFactory up to
          // M, WebViewUpdateService after), then looked up through PackageManager.
          if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            Method getWebViewPackageNameMethod =
                    Class.forName("android.webkit.WebViewFactory").getMethod("getWebViewPackageName");
            packageName = (String) getWebViewPackageNameMethod.invoke(null);
          } else {
            Method getCurrentWebViewPackageNameMethod =
                    Class.forName("android.webkit.WebViewUpdateService").getMethod("getCurrentWebViewPackageName");
            packageName = (String) getCurrentWebViewPackageNameMethod.invoke(null);
          }
          if (packageName != null) {
            PackageManager packageManager = context.getPackageManager();
            packageInfo = packageManager.getPackageInfo(packageName, 0);
          }
        }
      } catch (ClassNotFoundException |
              NoSuchMethodException |
              IllegalAccessException |
              InvocationTargetException |
              PackageManager.NameNotFoundException ignored) {
      }
    }
    if (packageInfo != null) {
      o.put("webViewVersion", packageInfo.versionName);
    }

    ContentsManager cm = ContentsManager.getInstance();
    ContentsConfig.StatusBarRule statusBarRule = cm.getStatusBarRule(currentUrl);
    ContentsConfig.NavigationBarRule navigationBarRule = cm.getNavigationBarRule(currentUrl);
    // Requires the fragment's context to be a BaseActivity; any other context throws
    // ClassCastException here.
    BaseActivity activity = (BaseActivity) context;
    // Bar heights are reported only for a bar that is shown and overlays the content.
    if ((ContentsConfig.StatusBarStyle.NONE != statusBarRule.style) && statusBarRule.overlay) {
      o.put("statusBarHeight", activity.systemInsetTop);
    }
    if ((ContentsConfig.NavigationBarStyle.NONE != navigationBarRule.style) && navigationBarRule.overlay) {
      o.put("navigationBarHeight", activity.systemInsetBottom);
    }

    // Cleared before asking the page, so until the start result arrives, events are dropped and
    // new API calls are queued.
    this.sessionId = null;
    // Gives e.g. window["s"] && window["s"]("3f2a…", {...}); the window check skips the call when
    // the page has no such function, and quote escapes names and id into string literals.
    String script = String.format("window[%1$s] && window[%1$s](%2$s, %3$s)",
            JSONObject.quote(startFunc), JSONObject.quote(sessionId), JSONUtilities.toJsonString(o));
    this.evaluateJs(script, new PageRegisterCallback(this, startFunc, initFunc, errorFunc, closeFunc, eventFunc, sessionId, apiVersion, pageType));
  }

  @JavascriptInterface
  public void resumeSession(String sessionId) {
    if (sessionId == null) {
      return;
    }
    if (this.sessionId == null) {
      return;
    }
    if (this.sessionId.equals(sessionId)) {
      return;
    }
    this.sessionId = sessionId;
    ApiManager apiMgr = ApiManager.InstanceHolder.INSTANCE;
    synchronized (apiMgr.executors) {
      Map<String, ApiExecutor> executorMap = apiMgr.executors.get(sessionId);
      if (executorMap != null) {
        for (ApiExecutor e : executorMap.values()) {
          e.onResume();
        }
      }
    }
  }

  @JavascriptInterface
  public void pauseSession(String sessionId) {
    if (sessionId == null) {
      return;
    }
    ApiManager apiMgr = ApiManager.InstanceHolder.INSTANCE;
    synchronized (apiMgr.executors) {
      Map<String, ApiExecutor> executorMap = apiMgr.executors.get(sessionId);
      if (executorMap != null) {
        for (ApiExecutor e : executorMap.values()) {
          e.onPause();
        }
      }
    }
    this.clearPending();
  }

  public void onOrientationChanged(boolean isPortrait) {
    Map<String, Object> args = new HashMap<>();
    // For example, false gives {"orientation":"landscape"}.
    args.put("orientation", isPortrait ? "portrait" : "landscape");
    this.dispatchEvent("orientationchanged", args);
  }

  @JavascriptInterface
  public void initApi(String jsonData) {
    if (jsonData == null) {
      return;
    }
    Context context = contentsFragment.getContext();
    if (context == null) {
      return;
    }
    final String sessionId;
    final String className;
    final String instanceId;
    final Object args;
    try {
      JSONObject o = new JSONObject(jsonData);
      sessionId = o.getString("sessionId");
      className = o.getString("className");
      instanceId = o.getString("instanceId");
      // get requires an "args" key (a JSON null is allowed), while invokeApi reads args with opt.
      args = o.get("args");
    } catch (JSONException e) {
      return;
    }
    if (this.sessionId != null) {
      if (!this.sessionId.equals(sessionId)) {
        return;
      }
      ApiManager apiMgr = ApiManager.InstanceHolder.INSTANCE;
      ApiExecutor executor = apiMgr.obtainExecutor(context, this, sessionId, className, instanceId);
      if (executor != null) {
        ArraySet<String> permissionKeys = new ArraySet<>();
        synchronized (pendingInvocations) {
          // The permission check covers every queued invocation, each looked up by method name on
          // this executor, including calls meant for other instances.
          for (InvokeInfo invokeInfo : pendingInvocations) {
            String[] permissions = executor.getPermissions(invokeInfo.methodName);
            if (permissions != null && !this.hasPermissions(permissions)) {
              permissionKeys.addAll(Arrays.asList(permissions));
            }
          }
          if (permissionKeys.isEmpty()) {
            Iterator<InvokeInfo> iterator = pendingInvocations.iterator();
            while (iterator.hasNext()) {
              InvokeInfo invokeInfo = iterator.next();
              // Only invocations whose instanceId equals this executor's name are run and removed.
              if (invokeInfo.instanceId.equals(executor.executorName)) {
                executor.execute(invokeInfo.methodName, invokeInfo.transactionId, invokeInfo.args);
                iterator.remove();
              }
            }
            return;
          } else {
            String[] permissions = new String[permissionKeys.size()];
            permissionKeys.toArray(permissions);
            // After asking for permissions, control falls through and the instance is queued for a
            // later flush.
            this.requestPermissions(permissions, new CallbackDispatcher(this));
          }
        }
      }
    }

    InstanceInfo instanceInfo = new InstanceInfo(sessionId, className, instanceId, args);
    synchronized (pendingInstances) {
      pendingInstances.add(instanceInfo);
    }
  }

  @JavascriptInterface
  public void invokeApi(String jsonData) {
    if (jsonData == null) {
      return;
    }
    final String sessionId;
    final String instanceId;
    final String methodName;
    final String transactionId;
    final Object args;
    try {
      JSONObject o = new JSONObject(jsonData);
      sessionId = o.getString("sessionId");
      instanceId = o.getString("instanceId");
      methodName = o.getString("methodName");
      transactionId = o.getString("transactionId");
      args = o.opt("args");
    } catch (JSONException e) {
      Log.e(TAG, e.toString());
      return;
    }
    if (this.sessionId != null) {
      if (!this.sessionId.equals(sessionId)) {
        return;
      }
      ApiManager apiMgr = ApiManager.InstanceHolder.INSTANCE;
      ApiExecutor executor = apiMgr.getExecutor(sessionId, instanceId);
      if (executor != null) {
        String[] permissions = executor.getPermissions(methodName);
        if ((permissions != null) && !this.hasPermissions(permissions)) {
          // No return here, so the call is also queued and can run after the permission result.
          this.requestPermissionsAndRetry(permissions);
        } else {
          executor.execute(methodName, transactionId, args);
          return;
        }
      }
    }

    InvokeInfo invokeInfo = new InvokeInfo(sessionId, instanceId, methodName, transactionId, args);
    synchronized (pendingInvocations) {
      pendingInvocations.add(invokeInfo);
    }
  }

  /**
   * Runs in two passes: first it obtains executors for queued instances and runs their
   * invocations, then it runs any invocation whose executor now exists. With permissionCheck
   * false, no permission is checked. Missing permissions found in any step stop every later run in
   * this call and lead to one combined request at the end. Instances stay queued; only
   * clearPending removes them.
   */
  public final void flushPendingCalls(boolean permissionCheck) {
    Context context = contentsFragment.getContext();
    if (context == null) {
      return;
    }
    ApiManager apiMgr = ApiManager.InstanceHolder.INSTANCE;
    ArraySet<String> permissionKeys = new ArraySet<>();
    synchronized (pendingInstances) {
      for (InstanceInfo instanceInfo : pendingInstances) {
        ApiExecutor executor = apiMgr.obtainExecutor(context, this, instanceInfo.sessionId, instanceInfo.className, instanceInfo.instanceId);
        if (executor == null) {
          continue;
        }
        // pendingInstances is locked before pendingInvocations; code that takes both locks needs
        // the same order to avoid deadlock.
        synchronized (pendingInvocations) {
          if (permissionCheck) {
            for (InvokeInfo invokeInfo : pendingInvocations) {
              String[] permissions = executor.getPermissions(invokeInfo.methodName);
              if (permissions != null && !this.hasPermissions(permissions)) {
                permissionKeys.addAll(Arrays.asList(permissions));
              }
            }
          }
          if (permissionKeys.isEmpty()) {
            Iterator<InvokeInfo> iterator = pendingInvocations.iterator();
            while (iterator.hasNext()) {
              InvokeInfo invokeInfo = iterator.next();
              if (invokeInfo.instanceId.equals(executor.executorName)) {
                executor.execute(invokeInfo.methodName, invokeInfo.transactionId, invokeInfo.args);
                iterator.remove();
              }
            }
          }
        }
      }
    }
    synchronized (pendingInvocations) {
      if (permissionCheck) {
        for (InvokeInfo invokeInfo : pendingInvocations) {
          ApiExecutor executor = apiMgr.getExecutor(invokeInfo.sessionId, invokeInfo.instanceId);
          if (executor == null) {
            continue;
          }
          String[] permissions = executor.getPermissions(invokeInfo.methodName);
          if (permissions != null && !this.hasPermissions(permissions)) {
            permissionKeys.addAll(Arrays.asList(permissions));
          }
        }
      }
      // Invocations whose executor still does not exist stay queued.
      if (permissionKeys.isEmpty()) {
        Iterator<InvokeInfo> iterator = pendingInvocations.iterator();
        while (iterator.hasNext()) {
          InvokeInfo invokeInfo = iterator.next();
          ApiExecutor executor = apiMgr.getExecutor(invokeInfo.sessionId, invokeInfo.instanceId);
          if (executor == null) {
            continue;
          }
          executor.execute(invokeInfo.methodName, invokeInfo.transactionId, invokeInfo.args);
          iterator.remove();
        }
      }
    }
    if (!permissionKeys.isEmpty()) {
      String[] permissions = new String[permissionKeys.size()];
      permissionKeys.toArray(permissions);
      this.requestPermissions(permissions, new CallbackDispatcher(this));
    }
  }

  public final void clearPending() {
    synchronized (pendingInstances) {
      pendingInstances.clear();
    }
    synchronized (pendingInvocations) {
      pendingInvocations.clear();
    }
  }

  /**
   * For error {code 3, message null} this runs window["e"]("sid", "inst", "tx", {"code":3}); a
   * null error passes only three arguments. The session is the current one, not one stored with
   * the executor.
   */
  public void sendErrorCallback(ApiExecutor executor, String transactionId, ApiError error) {
    if (this.sessionId == null) {
      return;
    }
    FunctionNames functionNames = functionNamesBySession.get(this.sessionId);
    if (functionNames == null) {
      return;
    }
    StringBuilder script = new StringBuilder(
            String.format("window[%1$s] && window[%1$s](%2$s, %3$s, %4$s", JSONObject.quote(functionNames.errorName), JSONObject.quote(this.sessionId), JSONObject.quote(executor.executorName), JSONObject.quote(transactionId)));
    if (error != null) {
      Map<String, Object> o = new HashMap<>();
      o.put("code", error.code);
      if (error.message != null) {
        o.put("message", error.message);
      }
      script.append(String.format(", %s", JSONUtilities.toJsonString(o)));
    }
    script.append(");");
    this.evaluateJs(script.toString(), null);
  }

  /**
   * For event "resume" with null args this runs window["ev"]("sid", "resume"); non-null args add a
   * JSON object as a third argument.
   */
  public void dispatchEvent(String eventName, Map<String, Object> args) {
    if (this.sessionId == null) {
      return;
    }
    FunctionNames functionNames = functionNamesBySession.get(this.sessionId);
    if (functionNames == null) {
      return;
    }
    StringBuilder script = new StringBuilder(
            String.format("window[%1$s] && window[%1$s](%2$s, %3$s", JSONObject.quote(functionNames.eventName), JSONObject.quote(this.sessionId), JSONObject.quote(eventName)));
    if (args != null) {
      script.append(String.format(", %s", JSONUtilities.toJsonString(args)));
    }
    script.append(");");
    this.evaluateJs(script.toString(), null);
  }

  /**
   * View.post runs the wrapped script on the UI thread, so this can be called from any thread,
   * including the thread that runs JavascriptInterface methods.
   */
  public final void evaluateJs(String script, ValueCallback<String> callback) {
    webView.post(new IntentLauncher(this, script, callback));
  }

  /**
   * True only when every permission is granted; an empty array gives true and a detached fragment
   * with no context gives false.
   */
  public boolean hasPermissions(String[] permissions) {
    Context context = contentsFragment.getContext();
    if (context == null) {
      return false;
    }
    boolean granted = true;
    for (String permission : permissions) {
      int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
      granted = (granted && (permissionCheck == PackageManager.PERMISSION_GRANTED));
      if (!granted) {
        break;
      }
    }
    return granted;
  }

  /**
   * Runs on the UI thread through the activity; with no activity the request is dropped and the
   * handler is never called.
   */
  public void requestPermissions(String[] permissions, final ContentsFragment.OnRequestPermissionsResultHandler handler) {
    ContentsFragment fragment = this.contentsFragment;
    Activity activity = fragment.getActivity();
    if (activity != null) {
      activity.runOnUiThread(new IntentLauncher(fragment, permissions, handler));
    }
  }

  public final void requestPermissionsAndRetry(final String[] permissions) {
    this.requestPermissions(permissions, new CallbackDispatcher(this));
  }

  /**
   * Returns false only when no activity handles the intent; other exceptions propagate.
   */
  public boolean tryStartActivity(Intent intent) {
    try {
      contentsFragment.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      return false;
    }
    return true;
  }
}
