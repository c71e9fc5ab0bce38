package id.co.cj.hr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import id.co.cj.hr.R;
import id.co.cj.hr.ResultActivity;
import id.co.cj.hr.SplashActivity;
import id.co.cj.hr.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import backend.HrBackend;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The one notification posted, once its task is through. */
    public static Notification posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Waits.until(() -> shadowOf(manager).getAllNotifications().size() == 1);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    public static Intent tapped(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void withAUrlATapOpensResultActivityAndALoadedImageShowsAsPicture() throws Exception {
        HrBackend backend = new HrBackend(0, Paths.get("stubs", "backend"));
        try {
            new NotificationResult(app).execute("Payslip", "Ready", "Your payslip is ready.",
                    backend.base() + "/mobile/payslip", backend.base() + "/images/notif.png");
            Notification notification = posted();

            assertEquals(app.getString(R.string.MY_APP_CHANNEL_ID), notification.getChannelId());
            assertEquals(app.getString(R.string.MY_APP_CHANNEL_NAME), manager.getNotificationChannel(notification.getChannelId()).getName());
            assertEquals("Payslip", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Ready", notification.extras.getString(Notification.EXTRA_TEXT));
            assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
            assertEquals(ResultActivity.class.getName(), tapped(notification).getComponent().getClassName());
            assertEquals(backend.base() + "/mobile/payslip", tapped(notification).getStringExtra("URL"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void withoutAUrlATapOpensSplashAndTheLongTextShowsExpanded() {
        new NotificationNoResult(app).execute("Leave", "Approved", "Your leave was approved.", "");
        Notification notification = posted();

        assertEquals("Your leave was approved.", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(SplashActivity.class.getName(), tapped(notification).getComponent().getClassName());
    }
}
