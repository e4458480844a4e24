/*
 * Runs one Globalization query, chosen by the selector fixed at construction, and sends the answer
 * through globalization.fireEvent under the given callback id. Selectors 0 to 2 send a string from
 * the default locale, 3 and 4 send lists of maps built by Globalization.toLocaleMap, and 5 and 6
 * send ISO code lists. Any other value sends the available currency codes. invoke returns true on
 * every path.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import android.icu.util.Currency;
import android.os.Build;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import androidx.core.os.LocaleListCompat;

public final class GlobalizationMethod implements ApiExecutor.NoArgMethod {
	
	/**
	 * Values outside 0 to 6 fall to the currency-code default branch rather than failing.
	 */
	public final int selector;
	
	public final Globalization globalization;
	
	
	public GlobalizationMethod(Globalization globalization, int selector) {
		this.selector = selector;
		this.globalization = globalization;
	}
	
	
	@Override
	public boolean invoke(String callbackId) {
		switch (selector) {
			case 0:
				// Always reports the language name in US English, e.g. "Japanese", whatever the
				// display locale is.
				globalization.fireEvent(callbackId, Locale.getDefault().getDisplayLanguage(Locale.US));
				break;
			case 1:
				// Locale.toString form, such as en_US, with the variant appended when present.
				globalization.fireEvent(callbackId, Locale.getDefault().toString());
				break;
			case 2:
				globalization.fireEvent(callbackId, Locale.getDefault().getCountry());
				break;
			case 3: {
				ArrayList<Map<String, Object>> preferredLocaleList = new ArrayList<>();
				// Before N only the single default locale is available, so the list has one entry;
				// from N the user's ordered LocaleList is used.
				LocaleListCompat localeList = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? LocaleListCompat.wrap(LocaleList.getDefault()) : LocaleListCompat.create(Locale.getDefault());
				for (int i = 0, count = localeList.size(); i < count; i++) {
					Locale locale = localeList.get(i);
					Map<String, Object> localeMap = Globalization.toLocaleMap(locale);
					preferredLocaleList.add(localeMap);
				}
				
				globalization.fireEvent(callbackId, preferredLocaleList);
				break;
			}
			case 4: {
				ArrayList<Map<String, Object>> localeList = new ArrayList<>();
				Locale[] locales = Locale.getAvailableLocales();
				for (Locale locale : locales) {
					Map<String, Object> localeMap = Globalization.toLocaleMap(locale);
					localeList.add(localeMap);
				}
				
				globalization.fireEvent(callbackId, localeList);
				break;
			}
			case 5: {
				globalization.fireEvent(callbackId, Arrays.asList(Locale.getISOCountries()));
				break;
			}
			case 6: {
				globalization.fireEvent(callbackId, Arrays.asList(Locale.getISOLanguages()));
				break;
			}
			default: {
				Set<String> codeSet;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					Set<Currency> currencySet = Currency.getAvailableCurrencies();
					// Codes are gathered in a HashSet, so the list sent has no defined order.
					codeSet = new HashSet<>();
					for (Currency currency : currencySet) {
							codeSet.add(currency.getCurrencyCode());
					}
				}
				else {
					Set<java.util.Currency> currencySet = java.util.Currency.getAvailableCurrencies();
					codeSet = new HashSet<>();
					for (java.util.Currency currency : currencySet) {
						codeSet.add(currency.getCurrencyCode());
					}
				}
				
				globalization.fireEvent(callbackId, new ArrayList<>(codeSet));
				break;
			}
		}
		return true;
	}
}
