/*
 * Whether a lot is held long or sold short.
 */
package sme3;

public enum PositionType {
    LONG,
    SHORT
}
