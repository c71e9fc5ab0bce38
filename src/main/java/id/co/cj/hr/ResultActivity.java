/*
 * Shows an in-app web page whose address is built from the launching intent's "URL" extra, a
 * remote config and details of the device. onCreate sets up the WebView and its JavaScript bridge,
 * fills PARAMS with device and app data, then starts runInBackground to fetch the config. When the
 * fetch ends, its onPostExecute reads API_KEY and OVERRIDE_URL, appends PARAMS and a signature to
 * the intent URL and calls doLoad. Client reads OVERRIDE_URL and URL while handling links and
 * errors. ChromeClient and onActivityResult share filePathCallback to answer the page's file
 * requests with a camera result.
 */
package id.co.cj.hr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import id.co.cj.hr.app.WebAppInterface;
import id.co.cj.hr.util.HRUtil;
import id.co.cj.hr.util.MySharedPreference;
import id.co.cj.hr.util.UIUtil;
import id.co.cj.hr.util.sender.HttpSender;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ResultActivity extends Activity{
    private static final String TAG = ResultActivity.class.getSimpleName();

    private ProgressDialog progressDialog;
    private WebView webView;
    private MySharedPreference mysession;
    private Intent intent;
    /**
     * Filled with device and app details in onCreate; onPostExecute adds signature and ei_hash,
     * then encodes the whole map into the start URL's query string.
     */
    private Map<String, String> PARAMS = new HashMap<>();
    /**
     * Link fragments separated by ";;", taken from the remote config; links containing any of them
     * open outside the WebView. It stays empty until the config loads, so until then every link
     * stays in the WebView.
     */
    private String OVERRIDE_URL = "";
    private String employee_id_hash = "";
    private String DEVICE_ID = "";
    private String API_KEY = "";
    private static final String ERROR_PAGE = "file:///android_asset/error.html";
    /**
     * Start page. It stays the bundled error page unless onPostExecute replaces it, as when the
     * intent carries no "URL" extra.
     */
    private String URL = ERROR_PAGE;
    /**
     * Pending file-chooser callback, set in onShowFileChooser and answered then cleared in
     * onActivityResult, so at most one is held at a time.
     */
    private ValueCallback<Uri[]> filePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mysession = new MySharedPreference(this);

        // FLAG_SECURE blocks screenshots and screen recording unless the stored preference is
        // exactly "1".
        if (!mysession.getExceptionScreenCapture().equals("1")) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        intent = getIntent();
        /*
         * myWebView
         */
        webView = findViewById(R.id.myWebView);
        // Exposes a WebAppInterface to page scripts under the name held in a string resource; page
        // scripts can reach it because JavaScript is enabled just below.
        webView.addJavascriptInterface(new WebAppInterface(this,webView), getString(R.string.MY_WEBINTERFACE));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new ChromeClient());
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // beginDownload polls until the download ends, so it runs off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtil.beginDownload(url, getApplicationContext());
                    }
                }).start();
            }
        });

        // Hardware layer rendering is set only from API 19 on; older versions keep the default
        // layer type.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        employee_id_hash = HRUtil.toString(mysession.getEmployeeIDHash());

        // ANDROID_ID is sent as device_id and, once hashed, also feeds the signature in
        // onPostExecute.
        DEVICE_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String _OSVERSION = System.getProperty("os.version");
        String _RELEASE   = Build.VERSION.RELEASE;
        String _DEVICE 	  = Build.DEVICE;
        String _MODEL     = Build.MODEL;
        String _PRODUCT   = Build.PRODUCT;
        String _BRAND     = Build.BRAND;
        String _DISPLAY   = Build.DISPLAY;
        String _CPU_ABI   = Build.CPU_ABI;
        String _HARDWARE  = Build.HARDWARE;
        String _ID        = Build.ID;
        String _MANUFACTURER = Build.MANUFACTURER;
        String _BOARD = Build.BOARD;

        // Every value put here ends up in the start URL's query string; is_redirect is fixed at
        // "1".
        PARAMS.put("is_redirect", "1");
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
        PARAMS.put("version_code", HRUtil.toString(HRUtil.getAppVersionCode()));
        PARAMS.put("version_name", HRUtil.getAppVersionName());
        PARAMS.put("ua", webSettings.getUserAgentString());

        Log.d(TAG, "UA : "+webSettings.getUserAgentString());

        if(progressDialog == null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Please wait...");
            progressDialog.show();
        }

        // Fetches the remote config off the main thread; its onPostExecute builds URL and calls
        // doLoad, which also dismisses the dialog shown just above.
        new runInBackground(getString(R.string.MY_APP_URL_CONFIG)).execute();
    }

    /**
     * Dismisses the dialog opened in onCreate, then loads whatever URL holds by now; a load
     * failure only shows its message as a toast.
     */
    private void doLoad(){
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            webView.loadUrl(URL);
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * Keeps its own progress dialog, separate from the activity's, shown while each page loads.
     */
    public class Client extends WebViewClient{
        ProgressDialog progressDialog;

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            try{view.stopLoading();}catch (Exception e){e.printStackTrace();}
            try{view.clearView();}catch (Exception e){e.printStackTrace();}

            if (view.canGoBack()) view.goBack();

            // When the start page itself fails, reloading it would fail again, so the error page shows.
            view.loadUrl(failingUrl.equals(URL) ? ERROR_PAGE : URL);
        }

        /**
         * Both branches return true, so the WebView never loads the link on its own. With
         * OVERRIDE_URL "maps;;tel:", a link containing "tel:" goes to another app through
         * ACTION_VIEW, and any other link loads in this WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            String[] url_override = OVERRIDE_URL.split(";;");
            boolean is_override = false;
            for(String url_o : url_override){
                // An empty entry, as when the config did not load, matches no link.
                if(!url_o.equals("") && url.contains(url_o)){
                    is_override = true;
                    break;
                }
            }

            if(!is_override) {
                view.loadUrl(url);
                return true; // then it is not handled by default action
            }else{
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The null check keeps repeated page starts, such as redirects, from stacking dialogs
            // before onPageFinished clears the field.
            if(progressDialog == null){
                progressDialog = new ProgressDialog(ResultActivity.this);
                progressDialog.setMessage("Please wait...");
                progressDialog.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url){
            try{
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Maps the primary error to a message, and any other code keeps the generic one; cancel()
         * stops the load, so the page is not shown.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError er){
            String message = "SSL Certificate error.";
            switch (er.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }

            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            handler.cancel();
        }
    }

    public class ChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // A chooser still open gets nothing, so its page can ask again.
            if (filePathCallback != null) filePathCallback.onReceiveValue(null);
            filePathCallback = callback;

            // The request code is a string resource; it is passed as an extra and parsed to an int
            // here, and onActivityResult parses the same resource to match it.
            Intent camera = new Intent(ResultActivity.this, CameraActivity.class);
            camera.putExtra("requestCode", getString(R.string.CAMERA_REQUEST_CODE));
            startActivityForResult(camera, HRUtil.toInt(getString(R.string.CAMERA_REQUEST_CODE)));
            // Returning true tells the WebView that this activity will deliver the result through
            // the callback.
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with another request code, or with no chooser waiting, are ignored.
        if (requestCode != HRUtil.toInt(getString(R.string.CAMERA_REQUEST_CODE)) || filePathCallback == null) return;

        // A cancel hands back null.
        Uri[] result = null;
        // Success here means the app's own CAMERA_RESULT_CODE rather than RESULT_OK, and the
        // returned intent must carry a Uri.
        if (resultCode == HRUtil.toInt(getString(R.string.CAMERA_RESULT_CODE)) && data != null && data.getData() != null) {
            result = new Uri[]{data.getData()};
        }
        filePathCallback.onReceiveValue(result);
        // Cleared so each callback is answered only once.
        filePathCallback = null;
    }

    class runInBackground extends AsyncTask<String, Void, String> {
        private String url = "";

        public runInBackground(String url) {
            this.url = url;
        }

        /**
         * Builds the HttpSender settings: a GET with no parameters, the custom header and 20 for
         * both timeouts. Any exception is logged and an empty string is returned.
         */
        @Override
        protected String doInBackground(String... strings) {
            Map<String, Object> conf = new HashMap<>();
            Map<String, String> headers = new HashMap<>();
            headers.put("HTTP_X_REQUESTED_WITH", "id.co.cj.hr");
            conf.put("connect-timeout", "20");
            conf.put("read-timeout", "20");
            conf.put("url", url);
            conf.put("basic-auth", "");
            conf.put("content-type", "application/json");
            conf.put("request-method", "GET");
            conf.put("parameters", "");
            conf.put("headers", headers);

            HttpSender sender = new HttpSender(conf);

            String json = "";
            try {
                json = HRUtil.toString(sender.send());
            } catch (Exception e) {
                Log.e(TAG, "Exception : " + e);
            }

            return json;
        }

        @Override
        protected void onPostExecute(String json) {
            // The page to open comes from the launching intent's "URL" extra; when it is empty,
            // URL stays the error page.
            String url = HRUtil.toString(intent.getStringExtra("URL"));
            Log.d(TAG, "URL Notif : "+url);

            if(!url.equals("") && (json != null || json.equals(""))) {
                try {
                    JSONObject result = new JSONObject(json);
                    // getString throws when either key is missing, and the catch then sets URL to
                    // the intent URL alone, without parameters.
                    API_KEY = HRUtil.toString(result.getString("HR_INFO_API_KEY"));
                    OVERRIDE_URL = HRUtil.toString(result.getString("OVERRIDE_URL_CONFIG"));

                    String strTime = HRUtil.getStrTime();
                    String DEVICE_ID_HASH = HRUtil.SHA1(DEVICE_ID);

                    if (!API_KEY.equals("") && !strTime.equals("")) {
                        String newApiKey = HRUtil.SHA1(API_KEY);
                        strTime = HRUtil.SHA1(strTime);
                        // Yields 45 characters: 10 from the hashed time, 10 from the start of the
                        // hashed key, 5 from the hashed device ID, 10 from the end of the hashed
                        // key and 10 more from the hashed time. A hashed key shorter than 40
                        // characters makes substring throw, and the catch applies.
                        String signature = strTime.substring(0, 10) + newApiKey.substring(0, 10) + DEVICE_ID_HASH.substring(10, 15) + newApiKey.substring(30, 40) + strTime.substring(20, 30);

                        PARAMS.put("signature", signature);
                    }

                    if (!employee_id_hash.equals("")) {
                        PARAMS.put("ei_hash", employee_id_hash);
                    }

                    // Picks the separator so existing query parameters are kept: "page?a=1"
                    // becomes "page?a=1&" plus the encoded PARAMS, while "page" becomes "page?"
                    // plus them.
                    if (url.contains("?")) {
                        URL = url + "&" + HRUtil.urlEncodeUTF8(PARAMS);
                    } else {
                        URL = url + "?" + HRUtil.urlEncodeUTF8(PARAMS);
                    }
                }catch (Exception e){
                    Log.e(TAG, "Exception : "+e);
                    URL = url;
                }
            }

            // Query string carries the signature, so only the base is logged
            Log.d(TAG, "URL RESULT : "+URL.split("\\?")[0]);
            // onPostExecute runs on the main thread, so doLoad may touch the WebView and the
            // dialog here.
            doLoad();
        }
    }
}
