// Stands in for an obfuscated HTTP helper library (xUtils 2 RequestParams) that no registry serves. Called members only.
package c.f.a.f;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Multipart form fields: text values and files.
 */
public class d_2 {
    final Map<String, String> fields = new LinkedHashMap<>();
    final Map<String, File> files = new LinkedHashMap<>();

    /** Adds a text field. */
    public void b(String name, String value) {
        fields.put(name, value);
    }

    /** Adds a file field. */
    public void a(String name, File file) {
        files.put(name, file);
    }

    public Map<String, String> fields() {
        return fields;
    }

    public Map<String, File> files() {
        return files;
    }
}
