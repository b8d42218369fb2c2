/*
 * Each start call registers a Request under its system reference and runs it on its own daemon
 * thread. The thread fetches, then removes its own map entry and calls back only if that entry was
 * still its own, so cancel, which removes the entry and disconnects the live connection, silences
 * the result. Status, body and base URL live in the Request's fields: fetch fills them, and the
 * fronted loop resets them after each failed front.
 */
package solredor.MobileVoip.NonWidgets.domainfronting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;

/**
 * Runs the web requests the engine asks for, one thread a request, and hands each answer back under
 * the engine's system reference. A cancelled request reports nothing.
 *
 * With domain fronting the request goes to each front domain in turn, with the real host in the Host
 * header, until one answers with success; the failures of each such request are counted by kind and
 * recorded in DomainFrontingLogger.
 */
public class WebRequestManager {
    /**
     * Applied to each connection attempt, so with fronting every front gets its own limits: three
     * unreachable fronts can spend 45 s on connecting alone.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private static final WebRequestManager instance = new WebRequestManager();

    /**
     * Written by caller threads in start and cancel and by request threads removing themselves. A
     * second request with the same reference replaces the first, whose conditional removal then
     * fails, so only the newer one reports.
     */
    private final Map<Integer, Request> requests = new ConcurrentHashMap<Integer, Request>();

    public static WebRequestManager getInstance() {
        return instance;
    }

    public void startGet(int iSystemRef, String sUrl, WebRequestCallback callback) {
        start(new Request(iSystemRef, sUrl, null, null, callback));
    }

    public void startPost(int iSystemRef, String sUrl, byte[] data, WebRequestCallback callback) {
        // A null body becomes an empty one, because fetch picks POST only when the body is
        // non-null.
        start(new Request(iSystemRef, sUrl, data != null ? data : new byte[0], null, callback));
    }

    public void startDomainFrontPost(int iSystemRef, boolean bIsDomainFrontingEnabled, List<String> frontDomains, String sUrl, byte[] data, WebRequestCallback callback) {
        // With fronting disabled the front list is dropped and the request goes straight to sUrl.
        start(new Request(iSystemRef, sUrl, data != null ? data : new byte[0], bIsDomainFrontingEnabled ? frontDomains : null, callback));
    }

    public void cancel(int iSystemRef) {
        // Removing first makes the request thread's conditional removal fail, so no callback
        // follows; the disconnect aborts a blocked connect or read, which that thread sees as an
        // IOException.
        Request request = requests.remove(iSystemRef);

        if (request != null) {
            HttpURLConnection connection = request.connection;

            if (connection != null)
                connection.disconnect();
        }
    }

    private void start(Request request) {
        // Registered before the thread starts, so a cancel issued right after start still finds
        // it.
        requests.put(request.systemRef, request);

        Thread thread = new Thread(request, "WebRequestManager-" + request.systemRef);
        thread.setDaemon(true);
        thread.start();
    }

    private class Request implements Runnable {
        final int systemRef;
        final String url;
        final byte[] body;
        final List<String> frontDomains;
        final WebRequestCallback callback;
        /**
         * Volatile because cancel reads it from the caller's thread while the request thread sets
         * it.
         */
        volatile HttpURLConnection connection;
        /**
         * The result reported when nothing answered: status -1, no data and an empty base URL.
         */
        int httpStatus = -1;
        byte[] data = null;
        String baseUrl = "";

        Request(int systemRef, String url, byte[] body, List<String> frontDomains, WebRequestCallback callback) {
            this.systemRef = systemRef;
            this.url = url;
            this.body = body;
            this.frontDomains = frontDomains;
            this.callback = callback;
        }

        @Override
        public void run() {
            // An empty front list is treated like fronting switched off.
            if (frontDomains == null || frontDomains.isEmpty()) {
                try {
                    fetch(new URL(url), null);
                } catch (IOException ex) {
                    // A status already read before a later read failure is discarded too.
                    httpStatus = -1;
                    data = null;
                }
            } else {
                fetchFronted();
            }

            // Atomic remove-if-mapped-to-this: false after a cancel or after a newer request took
            // the same reference.
            if (requests.remove(systemRef, this))
                callback.onResult(systemRef, httpStatus, data, data != null ? data.length : 0, baseUrl);
        }

        private void fetchFronted() {
            int allowErr = 0, hostErr = 0, securityErr = 0, urlErr = 0, dataErr = 0, httpErr = 0, connErr = 0, totalErr = 0;
            String info = "";

            // Example: fronts [a, b], a answers 403, so allowErr and totalErr become 1 and the
            // result is reset; b answers 200, the loop breaks before the reset and the caller gets
            // b's status and body. If every front fails, even with an HTTP answer, the caller gets
            // -1 and null.
            for (String front : frontDomains) {
                try {
                    URL target = new URL(url);

                    // Only the host is swapped for the front; protocol, port (-1 keeps the
                    // default) and path with query stay, and the original authority, port
                    // included, goes in the Host header.
                    fetch(new URL(target.getProtocol(), front, target.getPort(), target.getFile()), target.getAuthority());

                    if (httpStatus >= 200 && httpStatus < 300) {
                        info = front;
                        break;
                    }

                    // A front that refuses to carry the request answers 403; any other status is an
                    // HTTP failure.
                    if (httpStatus == HttpURLConnection.HTTP_FORBIDDEN)
                        allowErr++;
                    else
                        httpErr++;
                    info = front + ": HTTP " + httpStatus;
                } catch (MalformedURLException ex) {
                    urlErr++;
                    info = front + ": " + ex;
                } catch (UnknownHostException ex) {
                    hostErr++;
                    info = front + ": " + ex;
                } catch (SSLException ex) {
                    securityErr++;
                    info = front + ": " + ex;
                } catch (ConnectException | SocketTimeoutException ex) {
                    connErr++;
                    info = front + ": " + ex;
                } catch (IOException ex) {
                    dataErr++;
                    info = front + ": " + ex;
                }

                httpStatus = -1;
                data = null;
                totalErr++;
            }

            // One record per fronted request, success included; info names the winning front or
            // describes the last front's failure.
            DomainFrontingLogger.getInstance().addRecord(url, false, info, allowErr, hostErr, securityErr, urlErr, dataErr, 0, httpErr, connErr, totalErr);
        }

        /**
         * Sends the request (a POST when there is a body) and keeps the status, the body of the
         * answer and the base URL of the server that gave it.
         */
        private void fetch(URL target, String host) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            // Published before any network traffic so cancel can disconnect a request still
            // connecting.
            this.connection = connection;

            try {
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setUseCaches(false);

                if (host != null)
                    connection.setRequestProperty("Host", host);

                if (body != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    // Sends a Content-Length and streams the body instead of buffering it in the
                    // connection.
                    connection.setFixedLengthStreamingMode(body.length);

                    OutputStream output = connection.getOutputStream();
                    output.write(body);
                    output.close();
                }

                httpStatus = connection.getResponseCode();

                // Statuses of 400 and above carry their body on the error stream, where
                // getInputStream would throw; that stream may be null, which leaves data as an
                // empty array, not null.
                InputStream input = httpStatus >= 400 ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayOutputStream received = new ByteArrayOutputStream();

                if (input != null) {
                    byte[] buffer = new byte[8192];
                    int read;

                    while ((read = input.read(buffer)) >= 0)
                        received.write(buffer, 0, read);

                    input.close();
                }

                data = received.toByteArray();
                // Taken from the connection rather than the request URL, so after a followed
                // redirect it names the server that finally answered.
                baseUrl = connection.getURL().getProtocol() + "://" + connection.getURL().getAuthority();
            } finally {
                // Runs on failure too, so a thrown exception never leaves the connection open.
                connection.disconnect();
            }
        }
    }
}
