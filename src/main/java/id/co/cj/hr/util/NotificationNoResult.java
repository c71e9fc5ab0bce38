/*
 * Takes four strings in order (title, content, long text and image URL) and builds a notification
 * that opens SplashActivity. doInBackground downloads and decodes the image when a URL is given.
 * onPostExecute, on the main thread, posts a high-priority notification, using a picture style
 * when a bitmap was obtained and a big-text style otherwise. Any exception in either step is
 * printed and swallowed.
 */
package id.co.cj.hr.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import id.co.cj.hr.R;
import id.co.cj.hr.SplashActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationNoResult extends AsyncTask<String, Void, Bitmap> {

    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask makes the background writes
     * visible on the main thread.
     */
    String img_url, title, content, longcontent;
    Context context;

    public NotificationNoResult(Context context){
        this.context = context;
    }

    protected Bitmap doInBackground(String... params) {
        Bitmap myBitmap = null;
        try {
            title = params[0];
            content = params[1];
            longcontent = params[2];
            img_url = params[3];

            // An empty image URL skips the network and leaves the bitmap null.
            if(!img_url.equals("")) {
                URL url = new URL(img_url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream yields null for data it cannot decode, which also leads to a
                // text-only notification.
                myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return myBitmap;
    }

    protected void onPostExecute(final Bitmap bmp){
        super.onPostExecute(bmp);
        try {
            Intent notificationIntent = new Intent(context, SplashActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A fresh request code keeps this PendingIntent from matching an earlier
            // notification's intent.
            int requestID = HRUtil.getUniqueInt();
            // FLAG_ONE_SHOT lets the intent fire only once, matching auto-cancel on tap.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestID, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.MY_APP_CHANNEL_ID))
                    .setSmallIcon(R.drawable.ic_stat_cj)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSound(defaultSoundUri)
                    .setOnlyAlertOnce(true)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setLights(Color.RED, 3000, 3000)
                    .setAutoCancel(true)
                    .setGroup(context.getString(R.string.MY_APP_CHANNEL_GROUP_KEY))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(longcontent))
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            // A bitmap replaces the big-text style with a picture style and shows it as the
            // collapsed large icon; bigLargeIcon(null) hides that icon when expanded.
            if(bmp != null){
                builder.setLargeIcon(bmp)
                        .setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(bmp)
                                .bigLargeIcon(null));
            }

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // The channel is created before notify, because from API 26 a notification on a
            // missing channel is not shown.
            UIUtil.createNotificationChannel(context);

            // If UIUtil.getID returns an id that is already showing, that earlier notification is
            // replaced.
            notificationManager.notify(UIUtil.getID(),builder.build());
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
