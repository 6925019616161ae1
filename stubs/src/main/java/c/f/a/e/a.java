// Stands in for an obfuscated HTTP helper library (xUtils 2 HttpException) that no registry serves. Called members only.
package c.f.a.e;

/**
 * A failed request: the HTTP status (0 when none arrived) and the cause.
 */
public class a extends Exception {
    private final int status;

    public a(int status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public int getExceptionCode() {
        return status;
    }
}
