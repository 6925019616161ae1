// Stands in for an obfuscated HTTP helper library (xUtils 2 ResponseStream) that no registry serves. Called members only.
package c.f.a.f;

/**
 * A finished response: status code and body text.
 */
public class f {
    private final int status;
    private final String body;

    public f(int status, String body) {
        this.status = status;
        this.body = body;
    }

    /** Status code. */
    public int a() {
        return status;
    }

    /** Body as UTF-8 text. */
    public String b() {
        return body;
    }
}
