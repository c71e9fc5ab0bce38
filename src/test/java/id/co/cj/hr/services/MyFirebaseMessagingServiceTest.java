package id.co.cj.hr.services;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import id.co.cj.hr.ResultActivity;
import id.co.cj.hr.SplashActivity;
import id.co.cj.hr.util.NotificationsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

    private static RemoteMessage.Builder data(String title, String content) {
        return new RemoteMessage.Builder("hr@fcm.googleapis.com").addData("title", title).addData("content", content);
    }

    @Test
    public void dataWithAUrlOpensItsPage() {
        service.onMessageReceived(data("Payslip", "Ready").addData("url", "https://hr.example/payslip").build());

        Notification notification = NotificationsTest.posted();
        assertEquals("Payslip", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ResultActivity.class.getName(), NotificationsTest.tapped(notification).getComponent().getClassName());
        assertEquals("https://hr.example/payslip", NotificationsTest.tapped(notification).getStringExtra("URL"));
    }

    @Test
    public void dataWithoutAUrlOpensSplashWithTheContentAsLongText() {
        service.onMessageReceived(data("Leave", "Approved").build());

        Notification notification = NotificationsTest.posted();
        assertEquals("Approved", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(SplashActivity.class.getName(), NotificationsTest.tapped(notification).getComponent().getClassName());
    }

    @Test
    public void aNotificationPayloadShowsItsTitleAndBody() {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.notification.title", "Announcement");
        bundle.putString("gcm.notification.body", "The office is closed on Friday.");
        service.onMessageReceived(new RemoteMessage(bundle));

        Notification notification = NotificationsTest.posted();
        assertEquals("Announcement", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The office is closed on Friday.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(), NotificationsTest.tapped(notification).getComponent().getClassName());
    }
}
