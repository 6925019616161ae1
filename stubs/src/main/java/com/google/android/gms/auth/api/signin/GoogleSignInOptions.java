// Stands in for Google Sign-In's options (com.google.android.gms:play-services-auth), which Maven Central does
// not serve.
package com.google.android.gms.auth.api.signin;

import java.util.HashSet;
import java.util.Set;

/** What a sign-in asks for: the default sign-in, to which the Builder adds the e-mail, id and profile. */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new HashSet<String>());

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

        public Builder requestEmail() {
            scopes.add("email");
            return this;
        }

        public Builder requestId() {
            scopes.add("openid");
            return this;
        }

        public Builder requestProfile() {
            scopes.add("profile");
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes);
        }
    }
}
