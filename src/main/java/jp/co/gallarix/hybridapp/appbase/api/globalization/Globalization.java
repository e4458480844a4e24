/*
 * Exposes locale and currency queries as no-argument API methods and builds the per-locale maps
 * they return. The constructor registers eight names, each paired with a GlobalizationMethod whose
 * integer selector picks a branch in GlobalizationMethod.invoke. toLocaleMap turns one Locale into
 * a map of codes and display names, skips empty values, and picks a CurrencyCompat by API level
 * for the currency fields.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Globalization extends ApiExecutor {
	
	/**
	 * TextUtils.isEmpty is true for both null and "", so a key appears only when it carries text;
	 * readers must test for absent keys, not empty strings.
	 */
	public static void putIfNotEmpty(Map<String, Object> map, String key, String value) {
		if (TextUtils.isEmpty(value)) {
			return;
		}
		
		map.put(key, value);
	}
	
	/**
	 * Plain display names use the default locale and the _en variants use English; for example,
	 * Locale("ja","JP") yields languageCode ja, language_en Japanese and countryCode JP.
	 */
	public static Map<String, Object> toLocaleMap(Locale locale) {
		HashMap<String, Object> result = new HashMap<>();
		putIfNotEmpty(result, "languageCode", locale.getLanguage());
		putIfNotEmpty(result, "language", locale.getDisplayLanguage());
		putIfNotEmpty(result, "language_en", locale.getDisplayLanguage(Locale.ENGLISH));
		
		putIfNotEmpty(result, "countryCode", locale.getCountry());
		putIfNotEmpty(result, "country", locale.getDisplayCountry());
		putIfNotEmpty(result, "country_en", locale.getDisplayCountry(Locale.ENGLISH));
		
		putIfNotEmpty(result, "scriptCode", locale.getScript());
		putIfNotEmpty(result, "script", locale.getDisplayScript());
		putIfNotEmpty(result, "script_en", locale.getDisplayScript(Locale.ENGLISH));
		
		putIfNotEmpty(result, "valiantCode", locale.getVariant());
		putIfNotEmpty(result, "valiant", locale.getDisplayVariant());
		putIfNotEmpty(result, "valiant_en", locale.getDisplayVariant(Locale.ENGLISH));
		
		// Extensions go into a nested map keyed by each one-character extension key as a string;
		// the key "extensions" is left out when the locale has none.
		Set<Character> extensionKeys = locale.getExtensionKeys();
		if (!extensionKeys.isEmpty()) {
			Map<String, String> extension = new HashMap<>();
			for (Character extensionKey : extensionKeys) {
				String extensionValue = locale.getExtension(extensionKey);
				extension.put(extensionKey.toString(), extensionValue);
			}
			
			result.put("extensions", extension);
		}
		
		CurrencyCompat currencyCompat;
		// The ICU Currency class used by CurrencyCompatImpl24 only exists from N, so older devices
		// fall back to java.util.Currency.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			currencyCompat = new CurrencyCompatImpl24(locale);
		}
		else {
			currencyCompat = new CurrencyCompatImpl(locale);
		}
		
		// A null currency value, as CurrencyCompatImpl gives for a locale without a usable
		// country, is dropped by putIfNotEmpty.
		putIfNotEmpty(result, "currencyCode", currencyCompat.getCurrencyCode());
		putIfNotEmpty(result, "currency", currencyCompat.getDisplayName());
		putIfNotEmpty(result, "currency_en", currencyCompat.getLocalizedDisplayName(Locale.ENGLISH));
		putIfNotEmpty(result, "currencySymbol", currencyCompat.getSymbol());
		return result;
	}
	
	
	public Globalization(Context context) {
		super(context);
		// Each selector number must match its case in GlobalizationMethod.invoke; selector 7
		// relies on that switch's default branch.
		registerNoArgMethod("getPreferredLanguage", new GlobalizationMethod(this, 0));
		registerNoArgMethod("getLocaleName", new GlobalizationMethod(this, 1));
		registerNoArgMethod("getCountry", new GlobalizationMethod(this, 2));
		registerNoArgMethod("getPreferredLanguages", new GlobalizationMethod(this, 3));
		registerNoArgMethod("getAvailableLocales", new GlobalizationMethod(this, 4));
		registerNoArgMethod("getISOCountryCodes", new GlobalizationMethod(this, 5));
		registerNoArgMethod("getISOLanguageCodes", new GlobalizationMethod(this, 6));
		registerNoArgMethod("getISOCurrencyCodes", new GlobalizationMethod(this, 7));
	}
}
