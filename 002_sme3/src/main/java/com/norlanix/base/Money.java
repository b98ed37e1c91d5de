/*
 * Wraps a BigDecimal that never holds null. Every operation returns a new Money, and the
 * comparisons use compareTo, so scale is ignored: 1.0 and 1.00 count as equal.
 */
package com.norlanix.base;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * An immutable decimal amount. A null Double or BigDecimal counts as zero, since OFX leaves
 * optional amounts out.
 */
public final class Money {
    public static final Money ZERO = new Money(BigDecimal.ZERO);
    public static final Money ONE = new Money(BigDecimal.ONE);

    private final BigDecimal value;

    public Money(BigDecimal value) {
        this.value = value != null ? value : BigDecimal.ZERO;
    }

    public Money(Double value) {
        // A null Double reaches the BigDecimal constructor as null and so becomes zero.
        this(value != null ? BigDecimal.valueOf(value) : null);
    }

    public Money(double value) {
        // BigDecimal.valueOf goes through the double's shortest string, so 0.1 becomes exactly 0.1
        // rather than its binary expansion.
        this(BigDecimal.valueOf(value));
    }

    public Money plus(Money other) {
        return new Money(value.add(other.value));
    }

    public Money minus(Money other) {
        return new Money(value.subtract(other.value));
    }

    public Money times(int factor) {
        return new Money(value.multiply(BigDecimal.valueOf(factor)));
    }

    public Money multiply(Money other) {
        return new Money(value.multiply(other.value));
    }

    /**
     * Rounds to 16 significant digits, so a quotient such as 1000/3 does not fail.
     */
    public Money divide(Money other) {
        // A zero divisor still throws ArithmeticException.
        return new Money(value.divide(other.value, MathContext.DECIMAL64));
    }

    public Money abs() {
        return new Money(value.abs());
    }

    public boolean isZero() {
        return value.signum() == 0;
    }

    public boolean isNonZero() {
        return !isZero();
    }

    public boolean isAtLeast(Money other) {
        return value.compareTo(other.value) >= 0;
    }

    public boolean isLessThan(Money other) {
        return value.compareTo(other.value) < 0;
    }

    public boolean isEqualTo(Money other) {
        return value.compareTo(other.value) == 0;
    }

    public boolean differsFrom(Money other) {
        return !isEqualTo(other);
    }

    @Override
    public String toString() {
        // Trailing zeros are dropped without scientific notation: 12.500 prints "12.5" and 1E+2
        // prints "100".
        return value.stripTrailingZeros().toPlainString();
    }
}
