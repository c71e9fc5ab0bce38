package id.co.cj.hr;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import id.co.cj.hr.receivers.MyReceiver;
import id.co.cj.hr.util.HRUtil;
import id.co.cj.hr.util.MySharedPreference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the config reply that SplashActivity hands over in extra "json", then shows the web app
 * at HR_INFO_URL_MOBILE the way ResultActivity shows a notification's URL.
 */
public class MainActivity extends ResultActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * The latest download that UIUtil.beginDownload enqueued.
     */
    public static long downloadID;

    private static final String[] SETTINGS = {
            MySharedPreference.KEY_HR_INFO_URL_MOBILE,
            MySharedPreference.KEY_HR_INFO_URL_NOTIF,
            MySharedPreference.KEY_HR_INFO_URL_TRACK,
            MySharedPreference.KEY_HR_INFO_URL_NOTIF_UPDATE,
            MySharedPreference.KEY_HR_INFO_UPDATE_VERSION,
            MySharedPreference.KEY_HR_INFO_UPDATE_MESSAGE,
            MySharedPreference.KEY_HR_INFO_UPDATE_URL,
            MySharedPreference.KEY_HR_INFO_NOTIF_INTERVAL,
            MySharedPreference.KEY_OVERRIDE_URL_CONFIG,
            MySharedPreference.KEY_HR_INFO_API_KEY,
            MySharedPreference.KEY_HR_INFO_EXCEPTION_FOOTER,
            MySharedPreference.KEY_HR_INFO_EXCEPTION_WATERMARK,
            MySharedPreference.KEY_HR_INFO_EXCEPTION_SCREEN_CAPTURE,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MySharedPreference mysession = new MySharedPreference(this);

        // An empty or broken reply keeps the settings stored before.
        try {
            JSONObject config = new JSONObject(HRUtil.toString(getIntent().getStringExtra("json")));
            for (String key : SETTINGS) {
                if (config.has(key)) {
                    mysession.saveString(key, HRUtil.toString(config.getString(key)));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Config not stored : " + e);
        }

        getIntent().putExtra("URL", mysession.getUrlMobile());
        super.onCreate(savedInstanceState);

        // The first round; MyReceiver re-arms its own alarm from then on.
        if (savedInstanceState == null) {
            sendBroadcast(new Intent(this, MyReceiver.class));
        }
    }
}
