/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications. A data payload
 * supplies title, content, longcontent, url and img_url, and a non-empty url sends the message to
 * NotificationResult rather than NotificationNoResult. A notification payload is shown separately
 * through NotificationNoResult, so a message carrying both payloads posts two notifications. A new
 * token is only logged.
 */
package id.co.cj.hr.services;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import id.co.cj.hr.util.HRUtil;
import id.co.cj.hr.util.NotificationNoResult;
import id.co.cj.hr.util.NotificationResult;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // HRUtil.toString is applied to each value, which may be missing from the map, before
            // the string comparisons below.
            String title = HRUtil.toString(remoteMessage.getData().get("title"));
            String content = HRUtil.toString(remoteMessage.getData().get("content"));
            String longcontent = HRUtil.toString(remoteMessage.getData().get("longcontent"));
            String url = HRUtil.toString(remoteMessage.getData().get("url"));
            String img_url = HRUtil.toString(remoteMessage.getData().get("img_url"));

            // A message without longcontent uses content as its expanded text. For content
            // "Meeting at 9" and no longcontent, both lines read "Meeting at 9".
            if(longcontent.equals("")) longcontent = content;
            if(!url.equals("")) {
                new NotificationResult(this).execute(title, content, longcontent, url, img_url);
            } else {
                new NotificationNoResult(this).execute(title, content, longcontent, img_url);
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // The notification body serves as both the short text and the expanded text.
            new NotificationNoResult(this).execute(remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getBody());

            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        // Token registration with the app server is not performed.
    }

}
