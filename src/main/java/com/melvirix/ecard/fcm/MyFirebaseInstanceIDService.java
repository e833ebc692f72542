/*
 * Logs when the Firebase instance ID token is refreshed, then hands the new token to
 * sendRegistrationToServer, which only logs again; neither log prints the token value.
 */
package com.melvirix.ecard.fcm;

import com.melvirix.ecard.logging.Logger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The log shows "<hidden>" when a token exists and "null" otherwise, never the token
        // itself.
        Logger.debug("MyFirebaseIIDService", "onTokenRefresh token: " + (refreshedToken != null ? "<hidden>" : null));

        sendRegistrationToServer(refreshedToken);
    }

    // Only logs; the token is not sent anywhere.
    private void sendRegistrationToServer(String token) {
        Logger.debug("MyFirebaseIIDService", "sendRegistrationToServer token : " + (token != null ? "<hidden>" : null));
    }
}
