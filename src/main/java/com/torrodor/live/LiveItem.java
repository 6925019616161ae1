/*
 * Holds a live entry's name; the constructor stores only name.
 */
package com.torrodor.live;

public class LiveItem {
    protected String name;

    public LiveItem(String id, String url, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
