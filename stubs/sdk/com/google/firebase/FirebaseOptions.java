/*
 * Stand-in for Firebase's FirebaseOptions (com.google.firebase:firebase-common, not served on Maven
 * Central): only the members the app calls. Options exist only when the app has a non-blank
 * google_app_id string resource.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseOptions {
    public final String applicationId;

    private FirebaseOptions(String applicationId) {
        this.applicationId = applicationId;
    }

    public static FirebaseOptions fromResource(Context context) {
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        String appId = id == 0 ? "" : context.getString(id).trim();
        return appId.isEmpty() ? null : new FirebaseOptions(appId);
    }
}
