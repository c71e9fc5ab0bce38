package id.co.cj.hr.app;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import id.co.cj.hr.util.MySharedPreference;

/**
 * The web app's bridge, added to the web view under R.string.MY_WEBINTERFACE: the page stores the
 * signed-in employee and signs out through it.
 */
public class WebAppInterface {

    private final MySharedPreference mysession;

    public WebAppInterface(Activity activity, WebView webView) {
        mysession = new MySharedPreference(activity);
    }

    /**
     * Stores the employee that the camera's login check and watermark, MyReceiver and
     * ResultActivity read.
     */
    @JavascriptInterface
    public void login(String employee_id, String employee_name, String ei_hash,
                      String plant_code, String section_code, String company_code) {
        mysession.saveString(MySharedPreference.KEY_EMPLOYEE_ID, employee_id);
        mysession.saveString(MySharedPreference.KEY_EMPLOYEE_NAME, employee_name);
        mysession.saveString(MySharedPreference.KEY_EMPLOYEE_ID_HASH, ei_hash);
        mysession.saveString(MySharedPreference.KEY_PLANT_CODE, plant_code);
        mysession.saveString(MySharedPreference.KEY_SECTION_CODE, section_code);
        mysession.saveString(MySharedPreference.KEY_COMPANY_CODE, company_code);
    }

    @JavascriptInterface
    public void logout() {
        mysession.clearAll();
    }
}
