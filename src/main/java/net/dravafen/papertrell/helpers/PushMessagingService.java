package net.dravafen.papertrell.helpers;

import com.flurry.android.marketing.messaging.FlurryMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * The app's receiving end for push (Firebase Cloud Messaging). Flurry messaging runs with manual
 * integration, so new tokens and received messages are handed to FlurryHandler.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        FlurryHandler.getInstance().onTokenRefresh(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        FlurryHandler.getInstance().showNotification(this, FlurryMessaging.getFlurryMessage(remoteMessage.getData()));
    }
}
