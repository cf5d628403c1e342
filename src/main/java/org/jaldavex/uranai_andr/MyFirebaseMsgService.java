package org.jaldavex.uranai_andr;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Saves each new push token, which getInitUrl sends to the site as regId.
 */
public class MyFirebaseMsgService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        SharedPreferencesUtil.saveRegistrationId(this, token);
    }
}
