// Stands in for an obfuscated HTTP helper library (xUtils 2 HttpHandler) that no registry serves. Called members only.
package c.f.a.f;

/**
 * A running request; {@link #k} cancels it.
 */
public class c_2 {
    private volatile boolean cancelled;

    /** Cancels the request: no more bytes are read and no callback follows. */
    public void k() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
