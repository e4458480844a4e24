/*
 * Implements the same CurrencyCompat contract with android.icu.util.Currency. Globalization
 * constructs it only on API 24 (N) and later, the level at which that ICU class exists.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import android.annotation.TargetApi;
import android.icu.util.Currency;
import android.os.Build;

import java.util.Locale;

@TargetApi(Build.VERSION_CODES.N)
class CurrencyCompatImpl24 implements CurrencyCompat {
	
	public final Currency currency;
	
	
	public CurrencyCompatImpl24(Locale locale) {
		// Nothing is caught here, so any exception from getInstance reaches the caller,
		// Globalization.toLocaleMap.
		currency = Currency.getInstance(locale);
	}
	
	
	@Override
	public String getCurrencyCode() {
		return  currency != null ? currency.getCurrencyCode() : null;
	}
	
	@Override
	public String getSymbol() {
		return currency != null ? currency.getSymbol() : null;
	}
	
	@Override
	public String getDisplayName() {
		return currency != null ? currency.getDisplayName() : null;
	}
	
	@Override
	public String getLocalizedDisplayName(Locale locale) {
		return currency != null ? currency.getDisplayName(locale) : null;
	}
}
