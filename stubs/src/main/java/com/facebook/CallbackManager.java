// Stands in for the Facebook SDK (com.facebook), a sign-in and share service. Called members only.
package com.facebook;

import android.content.Intent;

/** Routes activity results to the callbacks registered with it. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        /** Results come back at once here, so no activity result is ever pending. */
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
