/*
 * An unchecked exception carrying a message and its cause.
 */
package sme3;

public class LoadException extends RuntimeException {
    public LoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
