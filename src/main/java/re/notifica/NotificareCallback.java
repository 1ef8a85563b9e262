/*
 * Generic outcome listener, where T is the value handed to onSuccess.
 */
package re.notifica;

/**
 * Result of an asynchronous library call: exactly one of the two methods is called.
 */
public interface NotificareCallback<T> {

    void onSuccess(T result);

    void onError(NotificareError error);
}
