// Stands in for the xUtils 2 HTTP library's RequestParams, which no registry serves. Called members only.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Multipart form fields: text values and files.
 */
public class RequestParams {
    final Map<String, String> fields = new LinkedHashMap<>();
    final Map<String, File> files = new LinkedHashMap<>();

    /** Adds a text field. */
    public void addBodyParameter(String name, String value) {
        fields.put(name, value);
    }

    /** Adds a file field. */
    public void addBodyParameter(String name, File file) {
        files.put(name, file);
    }

    public Map<String, String> fields() {
        return fields;
    }

    public Map<String, File> files() {
        return files;
    }
}
