/*
 * Static helpers that hand out increasing integer IDs, register the app's high-importance
 * notification channel, and download a URL into the public Downloads directory. The ID counter is
 * shared by every caller in the process. beginDownload enqueues the request with the system
 * DownloadManager and writes the download ID into MainActivity.downloadID. It then keeps querying
 * that download's row and returns only once the download succeeds, fails or its row is gone, so
 * the calling thread waits that long.
 */
package id.co.cj.hr.util;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import id.co.cj.hr.MainActivity;
import id.co.cj.hr.R;

import java.util.concurrent.atomic.AtomicInteger;

public class UIUtil {

    private static final String TAG = UIUtil.class.getSimpleName() ;

    /**
     * incrementAndGet makes the first ID 1 and keeps IDs distinct across threads until the int
     * wraps.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(0);
    public static int getID() {
        return idCounter.incrementAndGet();
    }

    /**
     * Nothing is created below Android 8.0 (API 26); the string resources are still read there,
     * but they go unused.
     */
    public static void createNotificationChannel(Context mContext) {

        // Create channel to show notifications.
        String channelId  = mContext.getString(R.string.MY_APP_CHANNEL_ID);
        String channelName = mContext.getString(R.string.MY_APP_CHANNEL_NAME);
        String channelDescription = mContext.getString(R.string.MY_APP_CHANNEL_DESCRIPTION);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) ;

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,channelName, NotificationManager.IMPORTANCE_HIGH) ;

            notificationChannel.setDescription(channelDescription);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setBypassDnd(true);

            // Durations in milliseconds alternate between waiting and vibrating: wait 1s, vibrate
            // 1s, pause 1s, vibrate 1s, pause 1s.
            notificationChannel.setVibrationPattern(new long[] { 1000, 1000, 1000, 1000, 1000 });

            notificationChannel.setLightColor(Color.RED);

            notificationChannel.setSound(soundUri, audioAttributes);

            NotificationManager notificationManager =
                    mContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public static void beginDownload(String sourceURL, Context mContext){

        // The file name is the text after the last '/', so "docs/a.pdf" gives "a.pdf". With no
        // '/', lastIndexOf returns -1 and the whole string is used. A URL ending in '/' gives an
        // empty name.
        String filename = sourceURL.substring(sourceURL.lastIndexOf('/') + 1) ;
        DownloadManager.Request request = new DownloadManager
                .Request(Uri.parse(sourceURL))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                .setTitle(filename)
                .setDescription("Downloading")
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);

        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

        long downloadId = downloadManager.enqueue(request);
        // A later call overwrites this field, so it only ever holds the most recent download.
        MainActivity.downloadID = downloadId ;

        boolean isDownloading = true ;
        int progress = 0 ;

        // Poll the download status until it succeeds, fails or is no longer there.
        while (isDownloading) {

            Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));

            if(cursor.moveToFirst()){

                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) ;

                // Pending and paused statuses match no case, so the loop repeats the query at once
                // with no delay between polls.
                switch (status){

                    case DownloadManager.STATUS_RUNNING:{

                        long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        // The guard skips an unknown or zero total size, which avoids dividing by
                        // zero.
                        if (total > 0) {

                            long downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                            // Multiplying before dividing keeps integer precision: 512 of 2048
                            // bytes gives 51200 / 2048 = 25.
                            progress = (int) ((downloaded * 100L) / total);

                            Log.d(TAG, "Downloading : " + downloaded + "/" + total + " (" + progress + "%)") ;
                        }

                        break ;

                    }

                    case DownloadManager.STATUS_SUCCESSFUL:{

                        // This logs the last running percentage before progress is set to 100, so
                        // the logged value can be below 100.
                        Log.d(TAG, "Downloading : (" + progress + "%)");
                        progress = 100 ;
                        isDownloading = false ;
                        break ;
                    }
                    case DownloadManager.STATUS_FAILED:{
                        isDownloading = false ;
                        break ;
                    }


                }

            } else {
                // A cancelled or removed download has no row left to poll.
                isDownloading = false ;
            }
            // Each poll opens a new cursor, so closing it on every pass keeps cursors from piling
            // up.
            cursor.close();
        }
    }


}
