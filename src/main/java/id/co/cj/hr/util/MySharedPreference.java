/*
 * Wraps one private SharedPreferences file named HRInfoSetting that holds server URLs, the
 * notification interval, employee details and exception flags. The save methods write one key and
 * commit it at once. Most getters return "" when a key is absent, and the three exception getters
 * return "0". Every value is read as a string, even the interval, so callers convert it.
 */
package id.co.cj.hr.util;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPreference {

    public static final String HRInfoSetting = "HRInfoSetting";

    public static final String KEY_HR_INFO_URL_MOBILE       = "HR_INFO_URL_MOBILE";
    public static final String KEY_HR_INFO_URL_NOTIF        = "HR_INFO_URL_NOTIF";
    public static final String KEY_HR_INFO_URL_TRACK        = "HR_INFO_URL_TRACK";
    public static final String KEY_HR_INFO_URL_NOTIF_UPDATE = "HR_INFO_URL_NOTIF_UPDATE";

    public static final String KEY_HR_INFO_UPDATE_VERSION = "UPDATE_VERSION";

    public static final String KEY_HR_INFO_UPDATE_MESSAGE = "UPDATE_MESSAGE";

    public static final String KEY_HR_INFO_UPDATE_URL = "UPDATE_URL";

    public static final String KEY_HR_INFO_NOTIF_INTERVAL = "HR_INFO_NOTIF_INTERVAL";

    public static final String KEY_OVERRIDE_URL_CONFIG = "OVERRIDE_URL_CONFIG";

    public static final String KEY_HR_INFO_API_KEY = "HR_INFO_API_KEY";

    public static final String KEY_HR_INFO_EXCEPTION_FOOTER = "EXCEPTION_FOOTER";

    public static final String KEY_HR_INFO_EXCEPTION_WATERMARK = "EXCEPTION_WATERMARK";

    public static final String KEY_HR_INFO_EXCEPTION_SCREEN_CAPTURE = "EXCEPTION_SCREEN_CAPTURE";

    public static final String KEY_EMPLOYEE_ID = "employee_id";

    public static final String KEY_EMPLOYEE_NAME = "employee_name";

    public static final String KEY_PLANT_CODE = "plant_code";

    public static final String KEY_SECTION_CODE = "section_code";

    public static final String KEY_COMPANY_CODE = "company_code";

    public static final String KEY_EMPLOYEE_ID_HASH = "ei_hash";

    SharedPreferences sp;
    /**
     * One editor is created per instance and reused by every save call; each call commits right
     * away, so no edits are left pending between calls.
     */
    SharedPreferences.Editor spEditor;

    public MySharedPreference(Context context) {
        // Every instance opens the same named file, so values saved through one instance are
        // visible to any other.
        sp = context.getSharedPreferences(HRInfoSetting, Context.MODE_PRIVATE);
        spEditor = sp.edit();
    }

    public void saveString(String keySP, String value){
        spEditor.putString(keySP, value);
        // commit writes synchronously on the calling thread; its boolean result is not checked.
        spEditor.commit();
    }

    public void saveInt(String keySP, int value){
        spEditor.putInt(keySP, value);
        spEditor.commit();
    }

    public void saveBoolean(String keySP, boolean value){
        spEditor.putBoolean(keySP, value);
        spEditor.commit();
    }

    /**
     * Returns the raw string; MyReceiver converts it to seconds and applies its own minimum.
     */
    public String getIntervalNotif(){
        return sp.getString(KEY_HR_INFO_NOTIF_INTERVAL, "");
    }

    public String getUrlMobile(){
        return sp.getString(KEY_HR_INFO_URL_MOBILE, "");
    }

    public String getUrlNotif(){
        return sp.getString(KEY_HR_INFO_URL_NOTIF, "");
    }

    public String getUrlTrack(){
        return sp.getString(KEY_HR_INFO_URL_TRACK, "");
    }

    public String getUrlNotifUpdate(){
        return sp.getString(KEY_HR_INFO_URL_NOTIF_UPDATE, "");
    }

    public String getEmployeeID(){
        return sp.getString(KEY_EMPLOYEE_ID, "");
    }

    public String getEmployeeIDHash(){
        return sp.getString(KEY_EMPLOYEE_ID_HASH, "");
    }

    public String getEmployeeName(){
        return sp.getString(KEY_EMPLOYEE_NAME, "");
    }

    public String getPlantCode(){
        return sp.getString(KEY_PLANT_CODE, "");
    }

    public String getSectionCode(){
        return sp.getString(KEY_SECTION_CODE, "");
    }

    public String getCompanyCode(){
        return sp.getString(KEY_COMPANY_CODE, "");
    }

    public String getExceptionFooter(){
        // The default is "0" rather than "", so callers always get a value in the same form as a
        // stored flag.
        return sp.getString(KEY_HR_INFO_EXCEPTION_FOOTER, "0");
    }

    public String getExceptionWatermark(){
        return sp.getString(KEY_HR_INFO_EXCEPTION_WATERMARK, "0");
    }

    public String getExceptionScreenCapture(){
        return sp.getString(KEY_HR_INFO_EXCEPTION_SCREEN_CAPTURE, "0");
    }

    public void clearAll() {
        // Uses a fresh editor and apply, so the clear is written to disk asynchronously, while
        // reads through sp already see the empty values.
        sp.edit().clear().apply();
    }

}
