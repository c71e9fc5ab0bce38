package id.co.cj.hr.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import id.co.cj.hr.BuildConfig;
import id.co.cj.hr.util.sender.URLBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small helpers shared by the screens, the receiver and the notification tasks.
 */
public class HRUtil {

    /**
     * Captures marked temporary go here; clearTempFiles empties it of old ones.
     */
    private static final String TEMP_DIR = "temp";
    private static final String CAPTURE_DIR = "captures";

    /**
     * A temporary capture is kept this long, so a page that has yet to upload it still finds it.
     */
    private static final long TEMP_FILE_AGE = TimeUnit.DAYS.toMillis(1);

    /**
     * Seeded from the clock, so request codes differ from those of an earlier run of the process.
     */
    private static final AtomicInteger uniqueInt = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    /**
     * "" for null, else the value's text.
     */
    public static String toString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * 0 when the text is not a whole number.
     */
    public static int toInt(String value) {
        try {
            return Integer.parseInt(toString(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * A new empty file for one capture, named prefix + time + suffix.
     */
    public static File createImageFile(Context context, boolean temporary, String prefix, String suffix) throws IOException {
        File dir = new File(context.getFilesDir(), temporary ? TEMP_DIR : CAPTURE_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        @SuppressLint("SimpleDateFormat") String time = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return File.createTempFile(prefix + time + "_", suffix, dir);
    }

    /**
     * The Uri that the app's FileProvider hands out for a file made by createImageFile.
     */
    public static Uri getUriForBaseFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    public static void clearTempFiles(Context context) {
        File[] files = new File(context.getFilesDir(), TEMP_DIR).listFiles();
        if (files == null) return;

        long oldest = System.currentTimeMillis() - TEMP_FILE_AGE;
        for (File file : files) {
            if (file.isFile() && file.lastModified() < oldest) {
                file.delete();
            }
        }
    }

    public static String truncate(String value, int length) {
        return value.length() > length ? value.substring(0, length) : value;
    }

    public static int getAppVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    public static String getAppVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * 40 lower-case hex digits.
     */
    public static String SHA1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(toString(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The current time, to the minute, that the request signature hashes.
     */
    public static String getStrTime() {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
        return sdf.format(new Date());
    }

    public static String urlEncodeUTF8(Map<String, String> map) {
        return URLBuilder.httpBuildQuery(new HashMap<String, Object>(map), "UTF-8");
    }

    public static int getUniqueInt() {
        return uniqueInt.incrementAndGet();
    }

    /**
     * "" where the device has none or refuses it.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return toString(telephonyManager.getImei());
            }
            return toString(telephonyManager.getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }
}
