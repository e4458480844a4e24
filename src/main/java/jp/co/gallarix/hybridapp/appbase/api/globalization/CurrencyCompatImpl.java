/*
 * Wraps java.util.Currency for one locale behind CurrencyCompat. The currency stays null when the
 * JDK rejects the locale, and in that case every getter returns null instead of throwing.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import java.util.Currency;
import java.util.Locale;

class CurrencyCompatImpl implements CurrencyCompat {
	
	public final Currency currency;
	
	
	public CurrencyCompatImpl(Locale locale) {
		Currency instance = null;
		try {
			instance = Currency.getInstance(locale);
		} catch (IllegalArgumentException e) {
			// a locale without a supported country has no currency
		}
		currency = instance;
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
		// Returns the currency's name rendered in the given locale rather than the default one;
		// Globalization passes Locale.ENGLISH here for its _en field.
		return currency != null ? currency.getDisplayName(locale) : null;
	}
}
