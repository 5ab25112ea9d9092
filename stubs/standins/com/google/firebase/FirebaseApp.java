// Stand-in for Firebase's FirebaseApp: the real one connects the app to Google's Firebase servers,
// which do not exist here. It only keeps the application context.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        instance = new FirebaseApp(app);
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
