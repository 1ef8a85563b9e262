/*
 * Plain value holder that Request.execute builds. Callers check getError() first, as
 * Notificare.fetchApplicationInfo does, because an error status can still carry a body in
 * responseString.
 */
package re.notifica.api;

import re.notifica.NotificareError;

/**
 * Result of a Request. error is null on a 2xx status. responseString is the body (the error body
 * for other statuses), null when there is none. A failed connection has responseCode 0.
 */
public class Response {

    public int responseCode;
    public String responseString;
    public NotificareError error;

    public Response(int responseCode, String responseString, NotificareError error) {
        this.responseCode = responseCode;
        this.responseString = responseString;
        this.error = error;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseString() {
        return responseString;
    }

    public NotificareError getError() {
        return error;
    }
}
