// Stands in for an obfuscated HTTP helper library (xUtils 2 ResponseInfo) that no registry serves. Called members only.
package c.f.a.f;

/**
 * The result of a finished request.
 */
public class e<T> {
    public final T result;

    public e(T result) {
        this.result = result;
    }
}
