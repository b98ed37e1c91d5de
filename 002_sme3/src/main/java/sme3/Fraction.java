/*
 * Holds an int ratio and returns it as a double; casting before dividing avoids integer division,
 * so 1/3 gives about 0.333, and a zero denominator gives infinity or NaN instead of throwing.
 */
package sme3;

public class Fraction {
    private final int numerator;
    private final int denominator;

    public Fraction(int numerator, int denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public double doubleValue() {
        return (double) numerator / denominator;
    }
}
