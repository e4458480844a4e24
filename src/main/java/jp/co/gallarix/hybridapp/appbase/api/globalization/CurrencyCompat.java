/*
 * Lets callers read a locale's currency without checking the API level themselves.
 */
package jp.co.gallarix.hybridapp.appbase.api.globalization;

import java.util.Locale;

/**
 * The currency of a locale, read through java.util.Currency (CurrencyCompatImpl) or
 * android.icu.util.Currency (CurrencyCompatImpl24).
 */
interface CurrencyCompat {

	String getCurrencyCode();

	String getSymbol();

	String getDisplayName();

	String getLocalizedDisplayName(Locale locale);
}
