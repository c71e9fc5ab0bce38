/*
 * Runs itself periodically: each broadcast schedules the next alarm for this same receiver, so one
 * delivery keeps the cycle going at an interval read from preferences. On each run it queues
 * temp-file cleanup five seconds later and re-arms the alarm. When both notification URLs are
 * stored, it starts retrieveNotif, which posts the employee id, shows each returned item as a
 * system notification and then sends the collected ids to the update URL through updateNotif. In
 * parallel it posts device and app details to the track URL on a background thread. onReceive must
 * assign the static preference holder and the context field before any of that work reads them.
 */
package id.co.cj.hr.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;

import id.co.cj.hr.messages.NotifMessage;
import id.co.cj.hr.util.HRUtil;
import id.co.cj.hr.util.MySharedPreference;
import id.co.cj.hr.util.NotificationNoResult;
import id.co.cj.hr.util.NotificationResult;
import id.co.cj.hr.util.sender.HttpSender;
import id.co.cj.hr.util.sender.URLBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyReceiver extends BroadcastReceiver {

    private static final String TAG = MyReceiver.class.getSimpleName();

    /**
     * The alarm is always built with this request code and the same intent, so each run matches
     * the earlier PendingIntent and the new alarm replaces the pending one instead of adding a
     * second.
     */
    private static final int ALARM_REQUEST_CODE = 134;

    /**
     * Static and reassigned on every onReceive; retrieveNotif reads it through the class name, and
     * trackMonitoring reads it from a worker thread.
     */
    private static MySharedPreference sharedPrefManager;

    private PendingIntent pendingIntent;

    /**
     * Kept so that trackMonitoring and retrieveNotif.onPostExecute can use it after onReceive has
     * returned.
     */
    private Context context;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        try {
            this.context = context;

            sharedPrefManager = new MySharedPreference(context);
            // The interval is stored as a string, so it is converted here; a stored "5" becomes 60
            // on the next line, while "30" stays 30 seconds.
            int interval_seconds = HRUtil.toInt(sharedPrefManager.getIntervalNotif());
            if(interval_seconds < 10) interval_seconds = 60;

            // Posted to the main looper, so cleanup runs five seconds later, independently of the
            // alarm and network work below.
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            HRUtil.clearTempFiles(context);
                        }
                    },
                    5000 // 5 seconds
            );

            // Schedule this receiver to run again after the configured interval.
            Intent alarmIntent = new Intent(context, MyReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, alarmIntent, 0);

            Calendar cal = Calendar.getInstance();
            // The trigger time is wall-clock now plus the interval, for example 10:00:00 plus 60
            // gives 10:01:00, and RTC_WAKEUP reads it as wall-clock time.
            cal.add(Calendar.SECOND, interval_seconds);

            AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // setExactAndAllowWhileIdle also fires in Doze on API 23 and up, and setExact is used
            // from KitKat, where plain set became inexact. Below KitKat, set is still exact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                manager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            } else {
                manager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
            }

            String url_notif = HRUtil.toString(sharedPrefManager.getUrlNotif());
            String url_notif_update = HRUtil.toString(sharedPrefManager.getUrlNotifUpdate());
            // Both URLs are required because, after fetching, retrieveNotif always reports the
            // shown ids to the update URL.
            if(!url_notif.equals("") && !url_notif_update.equals("")) {
                getNotification(url_notif, url_notif_update);
            }

            // Track monitoring, off the main thread, where Android refuses network I/O
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    trackMonitoring();
                }
            });
        } catch (Exception ex) {
            // An exception thrown before the alarm is set leaves no next alarm, and the periodic
            // cycle stops until something sends this broadcast again.
            Log.e(TAG, "Exception : " + ex);
        }
    }

    /**
     * Posts the employee id, build properties, ANDROID_ID, imei and app version to the stored
     * track URL. It runs on a background thread, as onReceive runs on the main thread.
     */
    private void trackMonitoring() {
        try {
            // The keys in this map become the query-style parameter names that the track endpoint
            // receives.
            Map<String, Object> PARAMS = new HashMap<String, Object>();

            String employee_id_hash = HRUtil.toString(sharedPrefManager.getEmployeeIDHash());
            String employee_id = HRUtil.toString(sharedPrefManager.getEmployeeID());
            String section_code = HRUtil.toString(sharedPrefManager.getSectionCode());
            String company_code = HRUtil.toString(sharedPrefManager.getCompanyCode());
            String plant_code = HRUtil.toString(sharedPrefManager.getPlantCode());

            // ANDROID_ID is read from the secure settings provider through the receiver's stored
            // context.
            String DEVICE_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            String _OSVERSION = System.getProperty("os.version");
            String _RELEASE = Build.VERSION.RELEASE;
            String _DEVICE = Build.DEVICE;
            String _MODEL = Build.MODEL;
            String _PRODUCT = Build.PRODUCT;
            String _BRAND = Build.BRAND;
            String _DISPLAY = Build.DISPLAY;
            String _CPU_ABI = Build.CPU_ABI;
            String _HARDWARE = Build.HARDWARE;
            String _ID = Build.ID;
            String _MANUFACTURER = Build.MANUFACTURER;
            String _BOARD = Build.BOARD;

            PARAMS.put("imei", HRUtil.getImei(context));
            PARAMS.put("employee_id", employee_id);

            PARAMS.put("is_redirect", "0");
            PARAMS.put("device_id", DEVICE_ID);
            PARAMS.put("os_kernel", _OSVERSION);
            PARAMS.put("os", _RELEASE);
            PARAMS.put("board", _BOARD);
            PARAMS.put("device", _DEVICE);
            PARAMS.put("device_model", _MODEL);

            PARAMS.put("device_product", _PRODUCT);
            PARAMS.put("device_brand", _BRAND);
            PARAMS.put("device_display", _DISPLAY);
            PARAMS.put("device_cpu", _CPU_ABI);
            PARAMS.put("hardware", _HARDWARE);
            PARAMS.put("hardware_id", _ID);
            PARAMS.put("hardware_manufacturer", _MANUFACTURER);

            // The version code is converted to a string so that every parameter value goes through
            // httpBuildQuery as text.
            PARAMS.put("version_code", HRUtil.toString(HRUtil.getAppVersionCode()));
            PARAMS.put("version_name", HRUtil.getAppVersionName());

            // -- Make API Request
            Map<String, Object> conf = new HashMap<String, Object>();
            Map<String, String> headers = new HashMap<String, String>();

            conf.put("connect-timeout", "20");
            conf.put("read-timeout", "20");
            conf.put("url", HRUtil.toString(sharedPrefManager.getUrlTrack()));
            conf.put("basic-auth", "");
            conf.put("content-type", "application/json");
            conf.put("request-method", "POST");
            // Parameters are URL-encoded as UTF-8 into a single string before HttpSender sends
            // them.
            conf.put("parameters", URLBuilder.httpBuildQuery(PARAMS, "UTF-8"));
            conf.put("headers", headers);

            HttpSender sender = new HttpSender(conf);
            // The response is only logged, and any failure ends in the catch below without a retry
            // until the next alarm.
            String json = HRUtil.toString(sender.send());
            Log.d(TAG, "JSON : " + json);

        } catch (Exception ex) {
            Log.e(TAG, "Exception : " + ex);
        }
    }

    private void getNotification(String url_notif, String url_notif_update) {
        try {
            // Runs on the main thread because onReceive does, and the AsyncTask is created and
            // executed there. The fetch itself happens in doInBackground.
            new retrieveNotif(url_notif, url_notif_update).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the notification_detail_id values of the items just shown to the update URL as a PUT
     * with a JSON body. For ids "12" and "15" the body is {"notification_detail_id":["12","15"]}.
     * The response is only logged.
     */
    class updateNotif extends AsyncTask<String, Void, String> {

        private List<String> list_notification_detail_id;

        public updateNotif(List<String> list_notification_detail_id) {
            this.list_notification_detail_id = list_notification_detail_id;
        }

        @Override
        protected String doInBackground(String... urls) {
            Map<String, Object> conf = new HashMap<String, Object>();
            Map<String, Object> params = new HashMap<>();
            params.put("notification_detail_id", list_notification_detail_id);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("HTTP_X_REQUESTED_WITH", "id.co.cj.hr");

            conf.put("connect-timeout", "20");
            conf.put("read-timeout", "20");
            // The update URL arrives as the first execute argument rather than through the
            // constructor.
            conf.put("url", urls[0]);
            conf.put("basic-auth", "");
            conf.put("content-type", "application/json");
            conf.put("request-method", "PUT");

            Gson gson = new Gson();
            // Gson serialises the list into a JSON array, unlike the form encoding used by the
            // other two requests.
            String json_params = gson.toJson(params);
            conf.put("parameters", json_params);
            conf.put("headers", headers);

            HttpSender sender = new HttpSender(conf);
            String json = "";
            try {
                json = HRUtil.toString(sender.send());
                Log.d(TAG, "Response Update Notif : " + json);
            } catch (Exception ex) {
                Log.e(TAG, "Exception : " + ex);
            }
            return HRUtil.toString(json);
        }

        @Override
        protected void onPostExecute(String json) {
        }
    }

    /**
     * Posts the stored employee id as form data to the notification URL in the background, then,
     * on the main thread, turns each returned item into a notification.
     */
    class retrieveNotif extends AsyncTask<String, Void, String> {

        private String url_notif;
        private String url_notif_update;

        public retrieveNotif(String url_notif, String url_notif_update) {
            this.url_notif = url_notif;
            this.url_notif_update = url_notif_update;
        }

        @Override
        protected String doInBackground(String... strings) {

            Map<String, Object> conf = new HashMap<String, Object>();
            Map<String, Object> params = new HashMap<>();
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("HTTP_X_REQUESTED_WITH", "id.co.cj.hr");

            conf.put("connect-timeout", "20");
            conf.put("read-timeout", "20");
            conf.put("url", url_notif);
            conf.put("basic-auth", "");
            conf.put("content-type", "application/x-www-form-urlencoded");
            conf.put("request-method", "POST");

            params.put("employee_id", HRUtil.toString(MyReceiver.sharedPrefManager.getEmployeeID()));

            conf.put("parameters", URLBuilder.httpBuildQuery(params, "UTF-8"));
            conf.put("headers", headers);

            HttpSender sender = new HttpSender(conf);
            String json = "";
            try {
                json = HRUtil.toString(sender.send());
                Log.d(TAG, "Response Get Notif : " + json);
            } catch (Exception ex) {
                Log.e(TAG, "Exception : " + ex);
            }

            // A failed request returns "", which onPostExecute treats as having nothing to show.
            return HRUtil.toString(json);
        }

        @Override
        protected void onPostExecute(String json) {

            // An empty response shows nothing and sends no update.
            if(!"".equals(json)) {
                try {
                    NotifMessage notifMessage = new NotifMessage().parseJsonToObject(json);
                    // When the server flags an error, no notification is shown and no ids are
                    // reported.
                    if (!notifMessage.isError()) {
                        List<String> list_notification_detail_id = new ArrayList<>();
                        List<NotifMessage.Data> list_data = notifMessage.getData();
                        for (NotifMessage.Data data : list_data) {
                            // Each item's id is collected before its notification is started, and
                            // the notification task runs asynchronously, so the id is reported
                            // whether or not that notification later appears.
                            list_notification_detail_id.add(HRUtil.toString(data.getNotification_detail_id()));

                            String title = HRUtil.toString(data.getTitle());
                            String content = HRUtil.toString(data.getDescription());
                            String longcontent = HRUtil.toString(data.getDescription());
                            String url = HRUtil.toString(data.getUrl());
                            String img_url = HRUtil.toString(data.getImg_url());

                            if(longcontent.equals("")) longcontent = content;
                            // A non-empty url selects NotificationResult, which takes five values
                            // and opens ResultActivity with the url. Otherwise
                            // NotificationNoResult takes four values without the url.
                            if(!url.equals("")) {
                                new NotificationResult(context).execute(title, content, longcontent, url, img_url);
                            } else {
                                new NotificationNoResult(context).execute(title, content, longcontent, img_url);
                            }
                        }
                        // Runs once per fetched response after the loop, even if the data list was
                        // empty.
                        new updateNotif(list_notification_detail_id).execute(url_notif_update);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Exception : " + ex);
                }
            }
        }
    }
}
