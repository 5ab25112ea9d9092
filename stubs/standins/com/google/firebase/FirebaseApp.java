// Stand-in for Firebase's FirebaseApp: the real one connects the app to Google's Firebase servers,
// which do not exist here. There is nothing to set up.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final FirebaseApp INSTANCE = new FirebaseApp();

    public static FirebaseApp initializeApp(Context context) {
        return INSTANCE;
    }
}
