// Stands in for an obfuscated HTTP helper library (xUtils 2 request classes) that no registry serves. Called members only.
package c.f.a.f.i;

/**
 * Request holder; {@link a} is the HTTP method.
 */
public class b_2 {
    /** HTTP methods. */
    public enum a {
        GET, POST
    }
}
