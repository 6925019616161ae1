// Stands in for Google Sign-In's options (com.google.android.gms:play-services-auth), which Maven Central does
// not serve, under the shrunk member names the code calls.
package com.google.android.gms.auth.api.signin;

import java.util.HashSet;
import java.util.Set;

/** What a sign-in asks for. q is the default sign-in; the Builder's b/c/d add the e-mail, id and profile. */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions q = new GoogleSignInOptions(new HashSet<String>());

    final Set<String> scopes;

    GoogleSignInOptions(Set<String> scopes) {
        this.scopes = scopes;
    }

    /** Builds options from a base set. */
    public static final class Builder {
        private final Set<String> scopes;

        public Builder(GoogleSignInOptions base) {
            this.scopes = new HashSet<>(base.scopes);
        }

        public Builder b() {
            scopes.add("email");
            return this;
        }

        public Builder c() {
            scopes.add("openid");
            return this;
        }

        public Builder d() {
            scopes.add("profile");
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes);
        }
    }
}
