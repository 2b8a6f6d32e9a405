package okhttp3;

/**
 * An HTTP response.
 */
public final class Response {

    final Request request;
    final Protocol protocol;
    final int code;
    final String message;
    final Handshake handshake;
    final Headers headers;
    final ResponseBody body;
    /**
     * These two are not final, unlike the other fields, so they can be reassigned after
     * construction.
     */
    Response networkResponse;
    Response cacheResponse;
    final Response priorResponse;

    /**
     * Volatile so that a parsed CacheControl written by one thread is seen whole by others.
     */
    private volatile CacheControl cacheControl; // Lazily initialized.

    Response(Builder builder) {
        this.request = builder.request;
        this.protocol = builder.protocol;
        this.code = builder.code;
        this.message = builder.message;
        this.handshake = builder.handshake;
        this.headers = builder.headers.build();
        this.body = builder.body;
        this.networkResponse = builder.networkResponse;
        this.cacheResponse = builder.cacheResponse;
        this.priorResponse = builder.priorResponse;
    }

    /**
     * Returns the request that triggered this response.
     */
    public Request request() {
        return request;
    }

    /**
     * Returns the HTTP status code.
     */
    public int code() {
        return code;
    }

    /**
     * Returns true if the code is in [200..300), which means the request was successfully received,
     * understood, and accepted.
     */
    public boolean isSuccessful() {
        // Half-open range: 200 and 299 give true, 199 and 300 give false, so redirects do not
        // count as success.
        return code >= 200 && code < 300;
    }

    /**
     * Returns the HTTP status message.
     */
    public String message() {
        return message;
    }

    /**
     * Returns the TLS handshake of the connection that carried this response.
     */
    public Handshake handshake() {
        return handshake;
    }

    /**
     * Returns the first header with the specified {@code name}, or null if there is no such header.
     */
    public String header(String name) {
        // Same lookup with a null default.
        return header(name, null);
    }

    /**
     * Returns the first header with the specified {@code name}, or {@code defaultValue} if there is
     * no such header.
     */
    public String header(String name, String defaultValue) {
        String result = headers.get(name);
        return result != null ? result : defaultValue;
    }

    /**
     * Returns the headers in this response.
     */
    public Headers headers() {
        return headers;
    }

    /**
     * Returns the body of this response.
     */
    public ResponseBody body() {
        return body;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Returns the cache control directives for this response. This is never null, even if this
     * response contains no {@code Cache-Control} header.
     */
    public CacheControl cacheControl() {
        CacheControl result = cacheControl;
        // Racing threads may each parse and store a result. Both parse the same final headers, so
        // either result is fine.
        return result != null ? result : (cacheControl = CacheControl.parse(headers));
    }

    @Override
    public String toString() {
        // The url is read through request, so this needs a non-null request.
        return "Response{"
                + "protocol="
                + protocol
                + ", code="
                + code
                + ", message="
                + message
                + ", url="
                + request.url()
                + '}';
    }

    /**
     * Builder of a {@link Response}: the fields it reads, and a copy of an existing response.
     */
    public static class Builder {

        Request request;
        Protocol protocol;
        int code = -1;
        String message;
        Handshake handshake;
        Headers.Builder headers;
        ResponseBody body;
        Response networkResponse;
        Response cacheResponse;
        Response priorResponse;

        public Builder() {
            this.headers = new Headers.Builder();
        }

        Builder(Response response) {
            this.request = response.request;
            this.protocol = response.protocol;
            this.code = response.code;
            this.message = response.message;
            this.handshake = response.handshake;
            this.headers = response.headers.newBuilder();
            this.body = response.body;
            this.networkResponse = response.networkResponse;
            this.cacheResponse = response.cacheResponse;
            this.priorResponse = response.priorResponse;
        }
    }
}
