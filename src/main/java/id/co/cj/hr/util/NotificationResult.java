/*
 * Takes five strings in order (title, content, long text, target URL and image URL) and builds a
 * notification that opens ResultActivity with that URL. doInBackground fetches the optional image
 * and returns it with the URL in a MyData. onPostExecute then builds a notification styled like
 * NotificationNoResult's, whose tap intent carries the URL as the "URL" extra. Failures are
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
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import id.co.cj.hr.R;
import id.co.cj.hr.ResultActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationResult extends AsyncTask<String, Void, NotificationResult.MyData> {

    private static final String TAG = NotificationResult.class.getSimpleName();

    String img_url, title, content, longcontent;
    Context context;

    public NotificationResult(Context context){
        this.context = context;
    }

    /**
     * Carries both results out of doInBackground, since AsyncTask passes a single value to
     * onPostExecute.
     */
    public class MyData {
        public Bitmap bitmap;
        public String url;
    }

    protected MyData doInBackground(String... params) {
        // The defaults of a null bitmap and an empty url remain if reading params throws before
        // they are assigned.
        MyData data = new MyData();
        data.bitmap = null;
        data.url = "";
        Bitmap myBitmap = null;

        try {
            title = params[0];
            content = params[1];
            longcontent = params[2];
            // The target URL sits fourth here, ahead of the image URL, unlike the four-value order
            // in NotificationNoResult.
            data.url = params[3];
            img_url = params[4];

            if(!img_url.equals("")) {
                URL url = new URL(img_url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
            }

            // Assigned only after the download succeeds; an exception leaves bitmap null but keeps
            // any url already read.
            data.bitmap = myBitmap;
        } catch(Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    protected void onPostExecute(final MyData data) {
        super.onPostExecute(data);
        try {
            Bitmap bmp = data.bitmap;

            // ResultActivity opens when the notification is clicked.
            Intent notificationIntent = new Intent(context, ResultActivity.class);

            // NEW_TASK with CLEAR_TASK starts ResultActivity in a fresh task that replaces
            // whatever the app's task held.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            notificationIntent.putExtra("URL", data.url);

            Log.d(TAG, "URL Notif : " + data.url);

            int requestID = HRUtil.getUniqueInt();
            // A unique request code plus FLAG_UPDATE_CURRENT gives each notification its own
            // PendingIntent carrying its own URL extra.
            PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, requestID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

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
                    .setContentIntent(notifyPendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(longcontent))
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            // With an image, the picture style replaces the big-text style, so the long text is
            // not shown when expanded.
            if(bmp != null){
                builder.setLargeIcon(bmp)
                        .setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(bmp)
                                .bigLargeIcon(null));
            }

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            // The channel must exist before notify on API 26 and later, or the notification is
            // dropped.
            UIUtil.createNotificationChannel(context);

            notificationManager.notify(UIUtil.getID(),builder.build());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
