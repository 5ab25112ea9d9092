/*
 * Lazily created shared object that stores the user's last name, first name and email in the
 * private "user-preferences" SharedPreferences file. It keeps no fields of its own apart from the
 * instance: every getter and setter takes a Context and opens the file again, so values outlive
 * the process. Each getter returns an empty string when its key was never written.
 */
package com.jalsano.jalsano.models.commons;

import android.content.Context;
import android.content.SharedPreferences;

public class User {

    private static User shared_instance;

    /**
     * The instance is made on the first call and reused afterwards.
     */
    public static User getInstance() {
        if (shared_instance == null) {
            shared_instance = new User();
        }
        return shared_instance;
    }

    public String getLastname(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "user-preferences", Context.MODE_PRIVATE);
        // The key must match the one in the paired setter; a mismatched key silently reads the
        // empty default.
        return sharedPref.getString("user-lastname", "");
    }

    public String getFirstname(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "user-preferences", Context.MODE_PRIVATE);
        return sharedPref.getString("user-firstname", "");
    }

    public String getEmail(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "user-preferences", Context.MODE_PRIVATE);
        return sharedPref.getString("user-email", "");
    }

    public void setLastname(Context context, String lastname) {
        SharedPreferences sp = context.getSharedPreferences("user-preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("user-lastname", lastname);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getter already sees the new value.
        editor.apply();
    }

    public void setFirstname(Context context, String firstname) {
        SharedPreferences sp = context.getSharedPreferences("user-preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("user-firstname", firstname);
        editor.apply();
    }

    public void setEmail(Context context, String email) {
        SharedPreferences sp = context.getSharedPreferences("user-preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("user-email", email);
        editor.apply();
    }

}
