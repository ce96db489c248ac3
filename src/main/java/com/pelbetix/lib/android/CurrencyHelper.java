/*
 * Returns a default-locale currency formatter for the given ISO 4217 code that shows no fraction
 * digits; an unknown code makes Currency.getInstance throw.
 */
package com.pelbetix.lib.android;

import java.text.NumberFormat;
import java.util.Currency;

/*
 * Simple helper class for formatting currencies
 */
public class CurrencyHelper {
    public static NumberFormat getCurrencyFormat(String currencyCode) {
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
        Currency currency = Currency.getInstance(currencyCode);
        currencyFormat.setCurrency(currency);
        currencyFormat.setMaximumFractionDigits(0);
        return currencyFormat;
    }
}
