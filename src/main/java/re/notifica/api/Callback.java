/*
 * Listener that Request holds, with each method called once per call().
 */
package re.notifica.api;

/**
 * Called on the main thread: onStart when the request is sent, then onCompleted with its result.
 */
public interface Callback {

    void onStart();

    void onCompleted(Response response);
}
