/*
 * Shows a splash screen with a progress counter while a remote config is fetched in the
 * background, then opens MainActivity with that config. onCreate starts two independent jobs:
 * runInBackground, which sends a GET with the app version name, and a thread that steps the
 * progress bar through a Handler. Only the fetch decides when the screen ends: its onPostExecute
 * passes the JSON on and finishes the activity.
 */
package id.co.cj.hr;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import id.co.cj.hr.util.HRUtil;
import id.co.cj.hr.util.MySharedPreference;
import id.co.cj.hr.util.sender.HttpSender;
import id.co.cj.hr.util.sender.URLBuilder;

import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Shared between the counting thread and the runnables it posts; it rises by 5 up to 100.
     */
    private int progressStatus = 0;
    /**
     * Created with the activity on the main thread, so runnables posted to it may update views.
     */
    private Handler handler = new Handler();
    ProgressBar progressBar;
    TextView textView;
    private MySharedPreference mysession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mysession = new MySharedPreference(this);

        // Without a support action bar, hide() is called on null and throws NullPointerException;
        // the empty catch lets setup go on.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            getSupportActionBar().hide();
        } catch (NullPointerException e) {
        }

        // FLAG_SECURE blocks screenshots and screen recording unless the stored preference is
        // exactly "1".
        if (!mysession.getExceptionScreenCapture().equals("1")) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_splash);
        progressBar = findViewById(R.id.MyProgressBar);
        textView = findViewById(R.id.textView);
        progressBar.setMax(100);

        // The config fetch and the progress animation run independently; the fetch's result alone
        // decides when MainActivity opens.
        new runInBackground(getString(R.string.MY_APP_URL_CONFIG)).execute();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Twenty steps of 5, one per second, so the bar needs about 20 seconds to reach
                // 100.
                while (progressStatus < 100) {
                    progressStatus += 5;
                    // Update the progress bar
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(progressStatus);
                            // Show the progress on TextView
                            textView.setText(String.format("%d%%", progressStatus));
                        }
                    });
                    try {
                        // Sleep for one second.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start(); // Start the operation
    }

    class runInBackground extends AsyncTask<String, Void, String> {
        private String url = "";

        public runInBackground(String url) {
            this.url = url;
        }

        @Override
        protected String doInBackground(String... strings) {
            Map<String, Object> conf = new HashMap<>();
            Map<String, Object> params = new HashMap<>();
            Map<String, String> headers = new HashMap<>();
            headers.put("HTTP_X_REQUESTED_WITH", "id.co.cj.hr");
            conf.put("connect-timeout", "20");
            conf.put("read-timeout", "20");
            conf.put("url", url);
            conf.put("basic-auth", "");
            conf.put("content-type", "application/json");
            conf.put("request-method", "GET");
            // Unlike the fetch in ResultActivity, this one sends version_name, encoded as a UTF-8
            // query string.
            params.put("version_name", HRUtil.getAppVersionName());
            conf.put("parameters", URLBuilder.httpBuildQuery(params, "UTF-8"));
            conf.put("headers", headers);

            HttpSender sender = new HttpSender(conf);

            String json = "";
            try {
                json = HRUtil.toString(sender.send());
                // The config response holds the API key, so its content is not logged
                Log.d(TAG, "JSON received");
            } catch (Exception e) {
                Log.e(TAG, "Exception : " + e);
            }

            // Empty when the request fails.
            return json;
        }

        @Override
        protected void onPostExecute(String json) {
            // Hands the config JSON, possibly empty, to MainActivity in the "json" extra, and
            // finishes so Back does not return to the splash.
            Intent home = new Intent(SplashActivity.this, MainActivity.class);
            home.putExtra("json", json);
            startActivity(home);
            finish();
        }
    }
}
