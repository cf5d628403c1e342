/*
 * Stores the registration id under registration_id in the private "pref" file, where getInitUrl
 * reads it as the token.
 */
package org.jaldavex.uranai_andr;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SharedPreferencesUtil {
    public static void saveRegistrationId(Context app, String registrationId) {
        SharedPreferences pref = getAppPreferences(app);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("registration_id", registrationId);
        // commit writes synchronously, so the log line shows the stored value.
        editor.commit();
        Log.d("MyFirebaseMsgService", "now id "+pref.getString("registration_id", ""));
    }

    private static SharedPreferences getAppPreferences(Context app) {
        return app.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

}
