/*
 * Runs one blocking HttpURLConnection exchange on its own thread and hands the result back through
 * the main looper. call() posts onStart, starts a new thread that runs execute, and then posts
 * onCompleted with the Response. Both posts go through one Handler, so onStart always runs before
 * onCompleted. execute never throws, because every outcome is turned into a Response. The key and
 * secret are read from Notificare.shared() when the request runs, not when it is built.
 */
package re.notifica.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import re.notifica.Notificare;
import re.notifica.NotificareError;

/**
 * One HTTP call to the push API. call() runs it on a background thread and hands the callback
 * onStart and then onCompleted on the main thread. With authenticate set, the application key and
 * secret go along as HTTP basic credentials. params, when given, is sent as a JSON body.
 */
public class Request {

    public URL url;
    public String method;
    public boolean authenticate;
    public JSONObject params;
    public Callback callback;

    public Request(URL url, String method, boolean authenticate, JSONObject params, Callback callback) {
        this.url = url;
        this.method = method;
        this.authenticate = authenticate;
        this.params = params;
        this.callback = callback;
    }

    public void call() {
        // Posting to the main looper lets the callbacks touch the UI, whatever thread call() is
        // invoked from.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });
        // A new unpooled thread per request, and nothing cancels it once started.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Response response = execute();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(response);
                    }
                });
            }
        }).start();
    }

    /**
     * Any status outside 2xx gives an error carrying the status; a failed connection gives an
     * error carrying the exception's message and response code 0.
     */
    private Response execute() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (authenticate) {
                // For example, key "k" and secret "s" give "k:s", which is sent as "Basic azpz".
                // NO_WRAP keeps a trailing newline out of the header value.
                String credentials = Notificare.shared().getApplicationKey() + ":" + Notificare.shared().getApplicationSecret();
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            if (params != null) {
                // setDoOutput must come before getOutputStream. The body stream is closed before
                // getResponseCode, so the whole body is sent before the status is read.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(params.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            // For example, 204 counts as success, while 304 or 404 produce an error Response.
            boolean success = code >= 200 && code < 300;
            // The error stream can be null, for example when there is no error body, and read then
            // returns null.
            String body = read(success ? connection.getInputStream() : connection.getErrorStream());
            if (success) {
                return new Response(code, body, null);
            }
            return new Response(code, body, new NotificareError(method + " " + url + " failed with status " + code));
        } catch (IOException e) {
            // Code 0 and a null body mark a failed connection. The message carries the exception's
            // toString.
            return new Response(0, null, new NotificareError(method + " " + url + " failed: " + e));
        } finally {
            if (connection != null) {
                // Runs on every path, including the IOException path, whenever a connection was
                // opened.
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decodes only after all bytes are collected, so a multi-byte UTF-8 character split
            // across two 8192-byte reads stays whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
