// Stands in for the Facebook SDK (com.facebook), a sign-in and share service. Called members only.
package com.facebook;

/** The signed-in user's public profile. */
public class Profile {
    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
