/*
 * Checked exception that carries only a message and also serves as Response's error value.
 */
package re.notifica;

/**
 * Error handed to NotificareCallback.onError. The message says what went wrong.
 */
public class NotificareError extends Exception {

    public NotificareError(String message) {
        super(message);
    }
}
