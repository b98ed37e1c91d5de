/*
 * Wraps a currency code, accepting only codes that java.util.Currency knows and using a fallback
 * otherwise; equality and hashing go by the code alone.
 */
package com.norlanix.base;

/**
 * A currency by its ISO 4217 code.
 */
public final class Currency {
    public static final Currency USD = new Currency("USD");

    private final String code;

    private Currency(String code) {
        this.code = code;
    }

    public static Currency valueOfCurrency(String code) {
        // Null or unknown codes become USD.
        return valueOfCurrency(code, USD);
    }

    /**
     * The fallback stands for a null or unknown code.
     */
    public static Currency valueOfCurrency(String code, Currency fallback) {
        if (code == null) {
            return fallback;
        }
        try {
            // getInstance throws IllegalArgumentException for an unknown code, which is caught
            // below.
            return new Currency(java.util.Currency.getInstance(code).getCurrencyCode());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    @Override
    public boolean equals(Object other) {
        // Two instances with the same code are equal, though only USD is shared.
        return other instanceof Currency && ((Currency) other).code.equals(code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public String toString() {
        return code;
    }
}
