/*
 * Parses a JSON contents configuration into typed per-URL rules for the status bar, navigation
 * bar, screen orientation, back key, URL modifiers, secure-URL effects and notification channels.
 * It also reads a root directory, an entry path and an optional custom user agent. The constructor
 * reads each top-level key, accepts several JSON shapes per key, and hands each object to an add
 * or parse helper that checks its fields and quietly skips or defaults anything malformed. Bar
 * rules are keyed by URL-pattern string and always end up with a ".*" entry, while the orientation
 * and back-key lists always end with a catch-all default. Bar colours start from the default
 * background colour held by the shared ContentsManager instance, and the notification lookups at
 * the bottom resolve text against the device's current default language.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentsConfig {
  /**
   * A back-key setting bound to the URLs matching its pattern; a bad regex does not throw here, it
   * leaves urlPattern null instead.
   */
  public static class BackKeyRule {
    /**
     * Catch-all that matches every URL with the back key disabled; the ContentsConfig constructor
     * appends it after all configured back-key rules.
     */
    public static final BackKeyRule DISABLED = new BackKeyRule(false, null);
    public final boolean enabled;
    public final Pattern urlPattern;
    public BackKeyRule() { this(false, null); }
    public BackKeyRule(boolean enabled, String urlPattern) {
      this.enabled = enabled;
      Pattern pattern = null;
      try {
        // A missing pattern means every URL, so {"enabled": true} with no url applies everywhere.
        if(urlPattern == null) { urlPattern = ".*"; }
        pattern = Pattern.compile(urlPattern);
      } catch(PatternSyntaxException e) { /* ignored */ }
      // Holds null when the supplied regex fails to compile, for example for "[abc".
      this.urlPattern = pattern;
    }
  }
  /**
   * Text that is either one fixed string or a map from language code to string; whichever
   * constructor is used, the other field stays null.
   */
  public static class LocalizedString {
    public final String text;
    public final Map<String, String> localizedTexts;
    public LocalizedString(String text) { // localizedTextsには値を設定しない
      this.text = text;
      this.localizedTexts = null;
    }
    public LocalizedString(Map<String, String> localizedTexts) { // textには値を設定しない
      this.text = null;
      this.localizedTexts = localizedTexts;
    }
    /**
     * With a map there is no fallback: for language "fr" and a map holding only "en" and "ja", the
     * result is null rather than any default text.
     */
    public String getLocalizedText(String language) {
      return (localizedTexts == null) ? text : localizedTexts.get(language);
    }
  }
  /**
   * Navigation-bar appearance for one URL pattern; hidden and overlay are false unless the
   * four-argument constructor sets them.
   */
  public static class NavigationBarRule {
    public final NavigationBarStyle style;
    public final int backgroundColor;
    public final boolean hidden;
    public final boolean overlay;
    public NavigationBarRule(@NonNull NavigationBarStyle style,
                             @ColorInt int backgroundColor) {
      this.style           = style;
      this.backgroundColor = backgroundColor;
      this.hidden          = false;
      this.overlay         = false;
    }
    public NavigationBarRule(@NonNull NavigationBarStyle style,
                             @ColorInt int backgroundColor,
                             boolean hidden,
                             boolean overlay) {
      this.style           = style;
      this.backgroundColor = backgroundColor;
      this.hidden          = hidden;
      this.overlay         = overlay;
    }
    /**
     * Used for the ".*" fallback rule: DEFAULT style, the given colour, visible and not overlaid.
     */
    public NavigationBarRule(@ColorInt int backgroundColor) {
      this.style           = NavigationBarStyle.DEFAULT;
      this.backgroundColor = backgroundColor;
      this.hidden          = false;
      this.overlay         = false;
    }
  }
  public enum NavigationBarStyle {
    DEFAULT,
    LIGHT,
    NONE
  }
  /**
   * Importance levels as named in the config; addNotificationChannel leaves UNSPECIFIED when the
   * config gives no importance or an unknown name.
   */
  public enum NotificationChannelImportance {
    UNSPECIFIED,
    NONE,
    MIN,
    LOW,
    DEFAULT,
    HIGH,
    MAX
  }
  public enum PreferredOrientation {
    PORTRAIT,
    LANDSCAPE,
    UNSPECIFIED
  }
  /**
   * Screen effect for secure URLs; toString yields the lower-case names that addSecureUrlRule
   * compares against, ignoring case.
   */
  public enum SecureUrlEffect {
    NONE,
    BLACK,
    BLUR;
    @Override
    public String toString() {
      switch(this) {
        case NONE:        return "none";
        case BLACK:       return "black";
        case BLUR:        return "blur";
      }
      // Not reached for the three constants, but Java requires a return here because a switch
      // statement over an enum is not treated as exhaustive.
      return "unknown";
    }
  }
  /**
   * Status-bar appearance for one URL pattern; unlike the navigation bar it also has a DARK style.
   */
  public static class StatusBarRule {
    public final StatusBarStyle style;
    public final int backgroundColor;
    public final boolean hidden;
    public final boolean overlay;
    public StatusBarRule(@NonNull StatusBarStyle style,
                         @ColorInt int backgroundColor) {
      this.style           = style;
      this.backgroundColor = backgroundColor;
      this.hidden          = false;
      this.overlay         = false;
    }
    public StatusBarRule(@NonNull StatusBarStyle style,
                         @ColorInt int backgroundColor,
                         boolean hidden,
                         boolean overlay) {
      this.style           = style;
      this.backgroundColor = backgroundColor;
      this.hidden          = hidden;
      this.overlay         = overlay;
    }
    public StatusBarRule(@ColorInt int backgroundColor) {
      this.style           = StatusBarStyle.DEFAULT;
      this.backgroundColor = backgroundColor;
      this.hidden          = false;
      this.overlay         = false;
    }
  }
  public enum StatusBarStyle {
    DEFAULT,
    LIGHT,
    DARK,
    NONE
  }

  /**
   * Localized name and description of a channel group; the group id is the key under which the
   * rule sits in notificationChannelGroupRules.
   */
  public static class NotificationChannelGroupRule {
    public final LocalizedString name;
    public final LocalizedString description;

    public NotificationChannelGroupRule(String id,
                                        LocalizedString name,
                                        LocalizedString description) {
      this.name        = name;
      this.description = description;
    }
  }

  /**
   * groupId is null for channels declared outside a group, and the channel id is the key in
   * notificationChannelRules.
   */
  public static class NotificationChannelRule {
    public final LocalizedString name;
    public final NotificationChannelImportance importance;
    public final LocalizedString description;
    public final String groupId;

    public NotificationChannelRule(String id,
                                   LocalizedString name,
                                   NotificationChannelImportance importance,
                                   LocalizedString description,
                                   String groupId) {
      this.name        = name;
      this.importance  = importance;
      this.description = description;
      this.groupId     = groupId;
    }
  }

  /**
   * Preferred orientation for URLs matching its pattern, held as the bit mask from
   * parseOrientation, with 0 meaning none was given.
   */
  public static class OrientationRule {
    /**
     * Catch-all with orientation 0 and a ".*" pattern; the constructor appends it as the last
     * entry of orientationRules.
     */
    public static final OrientationRule DEFAULT = new OrientationRule();
    public final int orientation;
    public final Pattern urlPattern;

    public OrientationRule() {
      this.orientation = 0;
      Pattern pattern = null;
      try {
        pattern = Pattern.compile(".*");
      } catch(PatternSyntaxException e) { /* ignored */ }
      this.urlPattern = pattern;
    }
    /**
     * Used for the root rule from a string or string array: it matches every URL.
     */
    public OrientationRule(int orientation) {
      this(orientation, null);
    }
    public OrientationRule(int orientation, String urlPattern) {
      this.orientation = orientation;
      Pattern pattern = null;
      try {
        // Same handling as BackKeyRule: a null pattern becomes ".*", and a regex that fails to
        // compile leaves urlPattern null.
        if(urlPattern == null) { urlPattern = ".*"; }
        pattern = Pattern.compile(urlPattern);
      } catch(PatternSyntaxException e) { /* ignored */ }
      this.urlPattern = pattern;
    }
  }

  public static class SecureUrlRule {
    public final Pattern urlPattern;
    public final SecureUrlEffect effect;
    /**
     * 対象URLを表示する際のエフェクトを指定するルールを構築します。
     *
     * @param urlPattern 対象URLにマッチするパターンを表す正規表現
     * @param effect 対象URLのコンテンツを表示する際のエフェクト
     */
    public SecureUrlRule(Pattern urlPattern, SecureUrlEffect effect) {
      this.urlPattern = urlPattern;
      this.effect = effect;
    }
    /**
     * Gives, for example, "pattern=/account/.*, effect=blur", using the effect's lower-case
     * toString.
     */
    @Override
    public String toString() {
      return "pattern=" + urlPattern.pattern() + ", effect=" + effect;
    }
  }

  /**
   * Pairs a URL regex with a target string taken as is from the config; addUrlModifierRule builds
   * one only after both fields are strings and the regex compiles.
   */
  public static class UrlModifierRule {
    public final Pattern urlPattern;
    public final String target;
    public UrlModifierRule(Pattern urlPattern, String target) {
      this.urlPattern = urlPattern;
      this.target     = target;
    }
  }

  /**
   * Keyed by the raw URL-pattern string in insertion order; a later rule with the same pattern
   * replaces the earlier value but keeps the earlier position, as LinkedHashMap does.
   */
  public final LinkedHashMap<String, StatusBarRule> statusBarRules;
  public final LinkedHashMap<String, NavigationBarRule> navigationBarRules;
  /**
   * Filled in config order and closed by OrientationRule.DEFAULT, so the list is never empty.
   */
  public final ArrayList<OrientationRule> orientationRules;
  /**
   * Filled in config order and closed by BackKeyRule.DISABLED, so the list is never empty.
   */
  public final ArrayList<BackKeyRule> backKeyRules;
  public final ArrayList<UrlModifierRule> urlModifierRules;
  public final LinkedHashMap<String, NotificationChannelGroupRule> notificationChannelGroupRules;
  public final LinkedHashMap<String, NotificationChannelRule> notificationChannelRules;
  public final ArrayList<SecureUrlRule> secureUrlRules;

  /**
   * Taken from the "override" flag of the object form of customUserAgent; the plain string form
   * leaves it false.
   */
  public boolean userAgentOverride;
  public String customUserAgent;
  public final String rootDir;
  public final String entryPath;

  public ContentsConfig(@NonNull Context context, @NonNull JSONObject config) {
    this.statusBarRules          = new LinkedHashMap<>();
    this.navigationBarRules      = new LinkedHashMap<>();
    this.orientationRules        = new ArrayList<>();
    this.backKeyRules            = new ArrayList<>();
    this.urlModifierRules        = new ArrayList<>();
    this.notificationChannelGroupRules = new LinkedHashMap<>();
    this.notificationChannelRules = new LinkedHashMap<>();
    this.secureUrlRules          = new ArrayList<>();
    this.userAgentOverride       = false;
    this.customUserAgent         = null;

    // Non-string values, including JSON null, fall back to the defaults "./" and "index.html".
    Object rootDir = config.opt("rootDir");
    this.rootDir = (rootDir instanceof String) ? (String)rootDir : "./";
    Object entryPath = config.opt("entryPath");
    this.entryPath = (entryPath instanceof String) ? (String)entryPath : "index.html";

    // Read from the shared ContentsManager at construction; each rule copies the int, so a later
    // change to that default does not reach rules already built.
    int defaultBackgroundColor = ContentsManager.InstanceHolder.INSTANCE.defaultBackgroundColor;
    Object statusBar = config.opt("statusBar");
    // Accepted shapes are an array of objects (one rule each), a single object, a style string or
    // a boolean; anything else leaves only the fallback rule.
    if(statusBar instanceof JSONArray && JSONUtilities.isJsonObjectArray((JSONArray)statusBar)) {
      final JSONArray array = (JSONArray)statusBar;
      for(int i = 0, n = array.length(); i < n; ++i) {
        Object item = array.opt(i);
        if(item instanceof JSONObject) { // filter JSONObject
          addStatusBarRule((JSONObject)item);
        }
      }
    }
    else if(statusBar instanceof JSONObject) { // root rule
      // An object without "url" is stored under ".*", which then stops the fallback below; an
      // object with a url leads to a second rule, the ".*" fallback.
      addStatusBarRule((JSONObject)statusBar);
    }
    else if(statusBar instanceof String) {
      this.statusBarRules.put(".*", new StatusBarRule(parseStatusBarStyle((String)statusBar), defaultBackgroundColor));
    }
    else if(statusBar instanceof Boolean) {
      // true maps to DEFAULT and false to NONE. The background stays defaultBackgroundColor.
      this.statusBarRules.put(".*", new StatusBarRule(((boolean)statusBar) ? StatusBarStyle.DEFAULT : StatusBarStyle.NONE, defaultBackgroundColor));
    }
    // Guarantees a ".*" entry, so every URL matches at least one status-bar rule.
    if(!this.statusBarRules.containsKey(".*")) { // root rule fallback
      this.statusBarRules.put(".*", new StatusBarRule(defaultBackgroundColor));
    }

    defaultBackgroundColor = ContentsManager.InstanceHolder.INSTANCE.defaultBackgroundColor;
    Object navigationBar = config.opt("navigationBar");
    if(navigationBar instanceof JSONArray && JSONUtilities.isJsonObjectArray((JSONArray)navigationBar)) {
      final JSONArray array = (JSONArray)navigationBar;
      for(int i = 0, n = array.length(); i < n; ++i) {
        Object item = array.opt(i);
        if(item instanceof JSONObject) { // filter JSONObject
          addNavigationBarRule((JSONObject)item);
        }
      }
    }
    else if(navigationBar instanceof JSONObject) { // root rule
      addNavigationBarRule((JSONObject)navigationBar);
    }
    else if(navigationBar instanceof String) {
      // Strings other than "default" and "light", including "dark", give NONE through
      // parseNavigationBarStyle.
      this.navigationBarRules.put(".*", new NavigationBarRule(parseNavigationBarStyle((String)navigationBar), defaultBackgroundColor));
    }
    else if(navigationBar instanceof Boolean) {
      // Same boolean mapping as the status bar: true gives DEFAULT and false gives NONE.
      this.navigationBarRules.put(".*", new NavigationBarRule(((boolean)navigationBar) ? NavigationBarStyle.DEFAULT : NavigationBarStyle.NONE, defaultBackgroundColor));
    }
    if(!this.navigationBarRules.containsKey(".*")) { // root rule fallback
      this.navigationBarRules.put(".*", new NavigationBarRule(defaultBackgroundColor));
    }

    // Accepts a single string, an array of strings merged into one mask, an array of objects each
    // with its own url, or one object.
    Object orientation = config.opt("orientation");
    if(orientation instanceof String) { // root rule
      orientationRules.add(new OrientationRule(parseOrientation((String)orientation)));
    }
    else if(orientation instanceof JSONArray) {
      final JSONArray array = (JSONArray)orientation;
      if(JSONUtilities.isStringArray(array)) {
        // For example ["portrait", "landscape"] becomes one rule with mask 3 that matches every
        // URL.
        orientationRules.add(new OrientationRule(parseOrientations(array)));
      }
      else if(JSONUtilities.isJsonObjectArray(array)) {
        for(int i = 0, n = array.length(); i < n; ++i) {
          orientationRules.add(parseOrientationRule(array.optJSONObject(i)));
        }
      }
    }
    else if(orientation instanceof JSONObject) { // root rule
      orientationRules.add(parseOrientationRule((JSONObject)orientation));
    }
    // Added even when rules were configured, so the list always ends with an orientation-0 rule
    // matching every URL.
    orientationRules.add(OrientationRule.DEFAULT); // root rule

    Object backKey = config.opt("backKey");
    if(backKey instanceof Boolean) { // root rule
      backKeyRules.add(new BackKeyRule((boolean)backKey, null));
    }
    else if(backKey instanceof JSONArray && JSONUtilities.isJsonObjectArray((JSONArray)backKey)) {
      final JSONArray array = (JSONArray)backKey;
      for(int i = 0, n = array.length(); i < n; ++i) {
        backKeyRules.add(parseBackKeyRule(array.optJSONObject(i)));
      }
    }
    else if(backKey instanceof JSONObject) { // root rule
      backKeyRules.add(parseBackKeyRule((JSONObject)backKey));
    }
    // Appended in every case; with no "backKey" key the list holds only this disabled catch-all.
    backKeyRules.add(BackKeyRule.DISABLED);

    // Unlike the bars there is no fallback, so without a valid "urlModifier" the list stays empty.
    Object urlModifier = config.opt("urlModifier");
    if(urlModifier instanceof JSONArray && JSONUtilities.isJsonObjectArray((JSONArray)urlModifier)) {
      final JSONArray array = (JSONArray)urlModifier;
      for(int i = 0, n = array.length(); i < n; ++i) {
        Object item = array.opt(i);
        if(item instanceof JSONObject) { // filter JSONObject
          addUrlModifierRule((JSONObject)item);
        }
      }
    }
    else if(urlModifier instanceof JSONObject) { // root rule
      addUrlModifierRule((JSONObject)urlModifier);
    }

    // Channels may sit directly under "notification.channel", as an object or an array, or inside
    // groups under "notification.group"; each channel needs a string id and a name.
    Object rawNotification = config.opt("notification");
    if(rawNotification instanceof JSONObject) {
      JSONObject notification = (JSONObject) rawNotification;

      Object rawChannel = notification.opt("channel");
      if(rawChannel instanceof JSONObject) {
        // チャンネルの指定はオブジェクトでも配列でも定義可能とする

        addNotificationChannel((JSONObject) rawChannel, null);
      } else {
        if(rawChannel instanceof JSONArray &&
           JSONUtilities.isJsonObjectArray((JSONArray) rawChannel))  {
          JSONArray array = (JSONArray) rawChannel;
          for(int i = 0, n = array.length(); i < n; ++i) {
            addNotificationChannel(array.optJSONObject(i), null);
          }
        }

        // Reached only when "channel" is not a single object; each group stores itself and then
        // its own channels.
        Object rawGroup = notification.opt("group");
        if(rawGroup instanceof JSONObject) {
          // グループの指定はオブジェクトでも配列でも定義可能とする

          addNotificationChannelGroup((JSONObject) rawGroup);
        } else {
          if(rawGroup instanceof JSONArray &&
             JSONUtilities.isJsonObjectArray((JSONArray) rawGroup))  {
            JSONArray array = (JSONArray) rawGroup;
            for(int i = 0, n = array.length(); i < n; ++i) {
              addNotificationChannelGroup(array.optJSONObject(i));
            }
          }

          // The notification object itself is also tried as a channel, and it is stored only if it
          // has its own "id" and "name".
          addNotificationChannel(notification, null);
        }
      }
    }

    // No fallback either: a missing or malformed "secureUrl" leaves the list empty.
    Object secureUrl = config.opt("secureUrl");
    if(secureUrl instanceof JSONArray && JSONUtilities.isJsonObjectArray((JSONArray)secureUrl)) {
      final JSONArray array = (JSONArray)secureUrl;
      for(int i = 0, n = array.length(); i < n; ++i) {
        Object item = array.opt(i);
        if(item instanceof JSONObject) { // filter JSONObject
          addSecureUrlRule((JSONObject)item);
        }
      }
    }
    else if(secureUrl instanceof JSONObject) { // root rule
      addSecureUrlRule((JSONObject)secureUrl);
    }

    // WebviewのUserAgent文字列
    {
      userAgentOverride = false;
      customUserAgent = null;
      // Two forms are accepted: a plain template string, or an object {"userAgent": template,
      // "override": boolean}.
      Object userAgent = config.opt("customUserAgent");
      if(userAgent != null) {
        if(userAgent instanceof String) {
          customUserAgent = (String) userAgent;
        } else if(userAgent instanceof JSONObject) {
          JSONObject userAgentConfig = (JSONObject) userAgent;
          // optString gives an empty string when "userAgent" is missing, so the object form never
          // leaves customUserAgent null.
          customUserAgent = userAgentConfig.optString("userAgent");
          userAgentOverride = userAgentConfig.optBoolean("override");
        }
      }

      // The template is rewritten only when a user agent was configured.
      if(customUserAgent != null) {
        try {
          Context appContext = context.getApplicationContext();
          String packageName = appContext.getPackageName();
          // If this lookup throws, the replacement chain is never reached and customUserAgent
          // keeps the raw template with its placeholders.
          PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(packageName, 0);
          long versionCode;
          // getLongVersionCode exists from API 28 on, and older releases only have the int
          // versionCode field.
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            versionCode = packageInfo.getLongVersionCode();
          } else {
            versionCode = packageInfo.versionCode;
          }

          // Each "\\$" escapes the dollar so the placeholder is matched literally, and
          // "$BASE_APP_VERSION" is not hit by the "$APP_VERSION" pattern because the character
          // before APP_VERSION there is "_". For example, "App/$APP_VERSION ($PLATFORM_NAME
          // $PLATFORM_VERSION)" with versionName "1.2" on Android 13 becomes "App/1.2 (Android
          // 13)".
          customUserAgent = customUserAgent.replaceAll("\\$APP_ID", packageName)
                                           .replaceAll("\\$APP_VERSION", packageInfo.versionName)
                                           .replaceAll("\\$APP_BUILD", String.valueOf(versionCode))
                                           .replaceAll("\\$APP_UUID", ApplicationPreferences.InstanceHolder.INSTANCE.getUuid(context))
                                           .replaceAll("\\$BASE_APP_VERSION", "0.9.6")
                                           .replaceAll("\\$DEVICE_NAME", Build.MODEL)
                                           .replaceAll("\\$PLATFORM_NAME", "Android")
                                           .replaceAll("\\$PLATFORM_VERSION", Build.VERSION.RELEASE);
        } catch(PackageManager.NameNotFoundException e) { /* ignored */ }
      }
    }
  }

  /**
   * Builds one navigation-bar rule from {url, style, background, hidden, overlay}; every field is
   * optional and defaults to ".*", DEFAULT, the shared default colour, false and false.
   */
  public final void addNavigationBarRule(JSONObject config) {
    NavigationBarStyle style = NavigationBarStyle.DEFAULT;
    int backgroundColor = ContentsManager.InstanceHolder.INSTANCE.defaultBackgroundColor;
    boolean hidden, overlay;
    hidden = overlay = false;

    Object rawUrlPattern = config.opt("url");
    String urlPattern = (rawUrlPattern instanceof String) ? (String)rawUrlPattern : ".*";
    Object rawStyle = config.opt("style");
    if(rawStyle instanceof String) {
      style = parseNavigationBarStyle((String)rawStyle);
    }
    Object rawBackgroundColor = config.opt("background");
    // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB"; a string it rejects keeps
    // the default colour and the rule is still added.
    if(rawBackgroundColor instanceof String) {
      try {
        backgroundColor = Color.parseColor((String)rawBackgroundColor);
      }
      catch(IllegalArgumentException e) { /* ignored */ }
    }
    Object rawHidden = config.opt("hidden");
    if(rawHidden instanceof Boolean) {
      hidden = (boolean)rawHidden;
    }
    Object rawOverlay = config.opt("overlay");
    if(rawOverlay instanceof Boolean) {
      overlay = (boolean)rawOverlay;
    }
    // Stored under the raw pattern string; the pattern is not compiled here.
    navigationBarRules.put(urlPattern, new NavigationBarRule(style, backgroundColor, hidden, overlay));
  }

  /**
   * Adds nothing unless "id" is a string and "name" is a string or object; a second channel with
   * the same id replaces the first.
   */
  public final void addNotificationChannel(JSONObject channel, String groupId) {
    if(channel.has("id") && channel.has("name")) {
      Object rawId = channel.opt("id");
      if(!(rawId instanceof String)) { return; }
      String id = (String)rawId;
      LocalizedString name = parseLocalizedString(channel.opt("name"));
      if(name == null) { return; }

      NotificationChannelImportance importance = NotificationChannelImportance.UNSPECIFIED;
      Object rawImportance = channel.opt("importance");
      // Matching is case-sensitive, so "High" is not recognised and the importance stays
      // UNSPECIFIED.
      if(rawImportance instanceof String) {
        // importanceは文字列で指定する
        switch((String)rawImportance) {
          case "none":        importance = NotificationChannelImportance.NONE; break;
          case "min":         importance = NotificationChannelImportance.MIN; break;
          case "low":         importance = NotificationChannelImportance.LOW; break;
          case "default":     importance = NotificationChannelImportance.DEFAULT; break;
          case "high":        importance = NotificationChannelImportance.HIGH; break;
          case "max":         importance = NotificationChannelImportance.MAX; break;
          case "unspecified": // fall through
          default:            break;
        }
      }

      // An absent or non-text description gives null, which getNotificationChannelDescription then
      // returns as null.
      LocalizedString description = parseLocalizedString(channel.opt("description"));
      NotificationChannelRule channelRule = new NotificationChannelRule(id, name, importance, description, groupId);
      notificationChannelRules.put(id, channelRule);
    }
  }

  /**
   * Requires a string "url"; "effect" is optional and defaults to BLACK, but a non-string or
   * unknown effect drops the whole rule instead of defaulting.
   */
  public final void addSecureUrlRule(JSONObject config) {
    SecureUrlEffect effect = SecureUrlEffect.BLACK;

    Object rawUrlPattern = config.opt("url");
    if(!(rawUrlPattern instanceof String)) { return; }
    String urlPattern = (String)rawUrlPattern;

    Object rawEffect = config.opt("effect");
    // opt returns null only for an absent key, so an explicit JSON null reaches the instanceof
    // check and the rule is rejected.
    if(rawEffect != null) { // optional
      if(!(rawEffect instanceof String)) { return; }
      String effectName = (String)rawEffect;
      // The comparison uses toString and ignores case, so "BLUR" and "Blur" both select BLUR.
      if     (SecureUrlEffect.NONE.toString().equalsIgnoreCase(effectName)) { effect = SecureUrlEffect.NONE; }
      else if(SecureUrlEffect.BLACK.toString().equalsIgnoreCase(effectName)) { effect = SecureUrlEffect.BLACK; }
      else if(SecureUrlEffect.BLUR.toString().equalsIgnoreCase(effectName)) { effect = SecureUrlEffect.BLUR; }
      else { effect = null; }
      if(effect == null) { return; }
    }

    try {
      // Pattern#quote(urlPattern)でURLパターンのリテラル化は行わず
      // ある程度の正規表現表記を許容する。
      Pattern pattern = Pattern.compile(urlPattern);
      // A regex that fails to compile adds nothing.
      secureUrlRules.add(new SecureUrlRule(pattern, effect));
    } catch(PatternSyntaxException e) { /* ignored */ }
  }

  /**
   * Same field handling and defaults as addNavigationBarRule, but with the status-bar style set,
   * which also knows "dark".
   */
  public final void addStatusBarRule(JSONObject config) {
    StatusBarStyle style = StatusBarStyle.DEFAULT;
    int backgroundColor = ContentsManager.InstanceHolder.INSTANCE.defaultBackgroundColor;
    boolean hidden, overlay;
    hidden = overlay = false;

    Object rawStyle = config.opt("style");
    if(rawStyle instanceof String) {
      style = parseStatusBarStyle((String)rawStyle);
    }
    Object rawUrlPattern = config.opt("url");
    String urlPattern = (rawUrlPattern instanceof String) ? (String)rawUrlPattern : ".*";
    Object rawBackgroundColor = config.opt("background");
    if(rawBackgroundColor instanceof String) {
      try {
        backgroundColor = Color.parseColor((String)rawBackgroundColor);
      }
      catch(IllegalArgumentException e) { /* ignored */ }
    }
    Object rawHidden = config.opt("hidden");
    if(rawHidden instanceof Boolean) {
      hidden = (boolean)rawHidden;
    }
    Object rawOverlay = config.opt("overlay");
    if(rawOverlay instanceof Boolean) {
      overlay = (boolean)rawOverlay;
    }
    statusBarRules.put(urlPattern, new StatusBarRule(style, backgroundColor, hidden, overlay));
  }
  /**
   * Both fields are optional: a missing "enabled" means disabled, and a missing "url" means every
   * URL through the BackKeyRule constructor.
   */
  public static BackKeyRule parseBackKeyRule(JSONObject config) {
    boolean enabled = false;
    String urlPattern = null;

    Object rawUrlPattern = config.opt("url");
    if(rawUrlPattern instanceof String) { // optional url-pattern is nullable
      urlPattern = (String)rawUrlPattern;
    }
    Object rawEnabled = config.opt("enabled");
    if(rawEnabled instanceof Boolean) {
      enabled = (boolean)rawEnabled;
    }
    return new BackKeyRule(enabled, urlPattern);
  }
  /**
   * Case-sensitive, and any value other than "default" or "light" gives NONE; callers pass only
   * values that passed an instanceof String check, since switching on a null String throws
   * NullPointerException.
   */
  public static NavigationBarStyle parseNavigationBarStyle(String style) {
    switch(style) {
      case "default": return NavigationBarStyle.DEFAULT;
      case "light":   return NavigationBarStyle.LIGHT;
      case "none":    // fall through
      default:        return NavigationBarStyle.NONE;
    }
  }
  // 向きはビットフラグとして返す (portrait=1, landscape=2, その他=0)
  public static int parseOrientation(String orientation) {
    if     ("portrait".equalsIgnoreCase(orientation))  { return 1; }
    else if("landscape".equalsIgnoreCase(orientation)) { return 2; }
    else                                               { return 0; }
  }
  /**
   * Bits are combined with OR, so ["portrait", "landscape"] gives 1|2 = 3; a repeated entry leaves
   * the mask unchanged and unrecognised items add 0.
   */
  public static int parseOrientations(JSONArray array) {
    int orientations = 0;
    for(int i = 0, n = array.length(); i < n; ++i) {
      orientations |= parseOrientation(array.optString(i));
    }
    return orientations;
  }
  /**
   * "preferred" may be a string or an array of strings; any other type, or an absent key, leaves
   * 0, and a missing "url" means every URL.
   */
  public static OrientationRule parseOrientationRule(JSONObject config) {
    String urlPattern = null;

    Object rawUrlPattern = config.opt("url");
    if(rawUrlPattern instanceof String) { // optional url-pattern is nullable
      urlPattern = (String)rawUrlPattern;
    }
    Object rawOrientation = config.opt("preferred");
    int orientation = (rawOrientation instanceof String) ? parseOrientation((String)rawOrientation) : 0;
    if(rawOrientation instanceof JSONArray && JSONUtilities.isStringArray((JSONArray)rawOrientation)) {
      orientation = parseOrientations((JSONArray)rawOrientation);
    }
    return new OrientationRule(orientation, urlPattern);
  }
  /**
   * Case-sensitive; anything other than "dark", "default" or "light" maps to NONE.
   */
  public static StatusBarStyle parseStatusBarStyle(String style) {
    switch(style) {
      case "dark":    return StatusBarStyle.DARK;
      case "default": return StatusBarStyle.DEFAULT;
      case "light":   return StatusBarStyle.LIGHT;
      case "none":    // fall through;
      default:        return StatusBarStyle.NONE;
    }
  }

  /**
   * Resolves like LocalizedString.getLocalizedText: plain text is returned as is, otherwise the
   * entry for the default locale's language, such as "ja", or null if that language is absent.
   */
  public String getNotificationChannelDescription(String channelId) {
    if(channelId == null) return null;
    NotificationChannelRule rule = notificationChannelRules.get(channelId);
    if(rule == null || rule.description == null) return null;
    Map<String, String> descriptions = rule.description.localizedTexts;
    if(descriptions == null) return rule.description.text;
    String lang = Locale.getDefault().getLanguage();
    return descriptions.get(lang);
  }

  /**
   * Same resolution as getNotificationChannelDescription, applied to the group table.
   */
  public String getNotificationChannelGroupDescription(String groupId) {
    if(groupId == null) return null;
    NotificationChannelGroupRule rule = notificationChannelGroupRules.get(groupId);
    if(rule == null || rule.description == null) return null;
    Map<String, String> descriptions = rule.description.localizedTexts;
    if(descriptions == null) return rule.description.text;
    String lang = Locale.getDefault().getLanguage();
    return descriptions.get(lang);
  }

  /**
   * Null for unknown channels and for channels declared outside any group.
   */
  public String getNotificationChannelGroupId(String channelId) {
    if(channelId == null) return null;
    NotificationChannelRule rule = notificationChannelRules.get(channelId);
    if(rule == null) return null;
    return rule.groupId;
  }

  /**
   * Stored groups always have a name, since addNotificationChannelGroup returns early when the
   * name does not parse, so getLocalizedText is called without a null check.
   */
  public String getNotificationChannelGroupName(String groupId) {
    if(groupId == null) return null;
    NotificationChannelGroupRule rule = notificationChannelGroupRules.get(groupId);
    if(rule == null) return null;
    String lang = Locale.getDefault().getLanguage();
    return rule.name.getLocalizedText(lang);
  }

  /**
   * Unknown or null ids report UNSPECIFIED rather than null.
   */
  public NotificationChannelImportance getNotificationChannelImportance(String channelId) {
    if(channelId == null) {
      return NotificationChannelImportance.UNSPECIFIED;
    }
    NotificationChannelRule rule = notificationChannelRules.get(channelId);
    if(rule == null) {
      return NotificationChannelImportance.UNSPECIFIED;
    }
    return rule.importance;
  }

  /**
   * Stored channels always have a name because addNotificationChannel rejects one without it; the
   * result is still null when the name map lacks the current language.
   */
  public String getNotificationChannelName(String channelId) {
    if(channelId == null) return null;
    NotificationChannelRule rule = notificationChannelRules.get(channelId);
    if(rule == null) return null;
    String lang = Locale.getDefault().getLanguage();
    return rule.name.getLocalizedText(lang);
  }

  /**
   * 文字列、または言語コードをキーとする文字列のJSONオブジェクトを
   * LocalizedStringに変換します。それ以外の場合はnullを返します。
   */
  public final LocalizedString parseLocalizedString(Object o) {
    // Non-string values inside the object are skipped, so {"en": "News", "ja": 3} keeps only "en";
    // an empty object gives an empty map, and every lookup in it returns null.
    if(o instanceof JSONObject) {
      JSONObject config = (JSONObject)o;
      Map<String, String> localizedTexts = new HashMap<>();
      for(Iterator<String> iter = config.keys(); iter.hasNext(); ) {
        String key = iter.next();
        Object value = config.opt(key);
        if(!(value instanceof String)) continue;
        localizedTexts.put(key, (String)value);
      }
      return new LocalizedString(localizedTexts);
    } else if(o instanceof String) {
      return new LocalizedString((String) o);
    }
    return null;
  }

  /**
   * Needs "id", "name" and "channel" keys; the group is stored before its channels are parsed, so
   * it exists even when "channel" holds no usable object, and each channel added here gets this
   * group's id.
   */
  public final void addNotificationChannelGroup(JSONObject group) {
    if(group.has("id") && group.has("name") && group.has("channel")) {
      Object rawId = group.opt("id");
      if(!(rawId instanceof String)) return;
      String id = (String) rawId;
      LocalizedString name = parseLocalizedString(group.opt("name"));
      if(name == null) return;
      LocalizedString description = parseLocalizedString(group.opt("description"));
      NotificationChannelGroupRule groupRule = new NotificationChannelGroupRule(id, name, description);
      notificationChannelGroupRules.put(id, groupRule);
      Object rawChannel = group.opt("channel");
      if(rawChannel instanceof JSONObject) {
        addNotificationChannel((JSONObject) rawChannel, id);
      } else {
        if(rawChannel instanceof JSONArray && JSONUtilities.isJsonObjectArray((JSONArray) rawChannel)) {
          JSONArray array = (JSONArray) rawChannel;
          for(int i = 0, n = array.length(); i < n; ++i) {
            addNotificationChannel(array.optJSONObject(i), id);
          }
        }
      }
    }
  }

  /**
   * Both "pattern" and "target" must be strings, and the regex must compile; otherwise nothing is
   * added.
   */
  public final void addUrlModifierRule(JSONObject config) {

    Object rawUrlPattern = config.opt("pattern");
    if(!(rawUrlPattern instanceof String)) { return; }
    String urlPattern = (String)rawUrlPattern;

    Object rawTarget = config.opt("target");
    if(!(rawTarget instanceof String)) { return; }
    String target = (String)rawTarget;

    try {
      // Pattern#quote(urlPattern)でURLパターンのリテラル化は行わず
      // ある程度の正規表現表記を許容する。
      Pattern pattern = Pattern.compile(urlPattern);
      urlModifierRules.add(new UrlModifierRule(pattern, target));
    } catch(PatternSyntaxException e) { /* ignored */ }
  }
}
