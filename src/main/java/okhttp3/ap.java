package okhttp3;

/**
 * Builder of a {@link Request}: the fields it reads, and a copy of an existing request.
 */
public class ap {

    HttpUrl a;
    String b;
    Headers.Builder c;
    RequestBody d;
    Object e;

    public ap() {
        this.b = "GET";
        this.c = new Headers.Builder();
    }

    ap(Request request) {
        this.a = request.url;
        this.b = request.method;
        this.d = request.body;
        this.e = request.tag;
        this.c = request.headers.newBuilder();
    }
}
