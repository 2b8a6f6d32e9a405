package okhttp3;

/**
 * Builder of a {@link Response}: the fields it reads, and a copy of an existing response.
 */
public class au {

    Request a;
    Protocol b;
    int c = -1;
    String d;
    Handshake e;
    Headers.Builder f;
    ResponseBody g;
    Response h;
    Response i;
    Response j;

    public au() {
        this.f = new Headers.Builder();
    }

    au(Response response) {
        this.a = response.request;
        this.b = response.protocol;
        this.c = response.code;
        this.d = response.message;
        this.e = response.handshake;
        this.f = response.headers.newBuilder();
        this.g = response.body;
        this.h = response.networkResponse;
        this.i = response.cacheResponse;
        this.j = response.priorResponse;
    }
}
