package com.valrano.videosengracados;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives push messages and new device tokens.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // A message that names an app points to its store page.
        if (data.containsKey("app")) {
            MyNotification.AppGoogleStore(this, data);
        } else {
            MyNotification.Simple(this, data);
        }
    }

    @Override
    public void onNewToken(String token) {
        Utils.requestUserRegister(this, token);
    }
}
