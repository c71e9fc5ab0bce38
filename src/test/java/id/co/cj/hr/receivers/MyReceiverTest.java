/*
 * Runs MyReceiver rounds by calling onReceive directly and checks their effects: the alarm it
 * re-arms from the stored interval, the notifications it posts and confirms, the report it sends
 * and the clearing of old temporary captures. The backend URLs are written to preferences before
 * each test, so the receiver reaches only this test's backend.
 */
package id.co.cj.hr.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import id.co.cj.hr.Waits;
import id.co.cj.hr.util.HRUtil;
import id.co.cj.hr.util.MySharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import backend.HrBackend;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MySharedPreference session = new MySharedPreference(app);
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private HrBackend backend;

    @Before
    public void storeSettings() throws Exception {
        // Port 0 will do here because every URL the receiver uses is stored from backend.base()
        // just below.
        backend = new HrBackend(0, Paths.get("stubs", "backend"));
        session.saveString(MySharedPreference.KEY_HR_INFO_URL_NOTIF, backend.base() + "/notifications");
        session.saveString(MySharedPreference.KEY_HR_INFO_URL_NOTIF_UPDATE, backend.base() + "/notifications/update");
        session.saveString(MySharedPreference.KEY_HR_INFO_URL_TRACK, backend.base() + "/track");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** One round; returns once its requests and their results are through. */
    private void round() {
        // A round ends with its report, so counting reports before and waiting for one more marks
        // the round done; the extra idle runs whatever it posted to the main looper after that.
        int reports = backend.reports.size();
        new MyReceiver().onReceive(app, new Intent(app, MyReceiver.class));
        Waits.until(() -> backend.reports.size() > reports);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Set<String> titles() {
        // Notifications may arrive in any order, so titles go into a sorted set once both are
        // posted.
        Waits.until(() -> notifications.getAllNotifications().size() >= 2);
        return notifications.getAllNotifications().stream()
                .map(n -> n.extras.getString(Notification.EXTRA_TITLE)).collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    public void aRoundRearmsPostsTheEmployeesNotificationsConfirmsThemAndReports() throws Exception {
        session.saveString(MySharedPreference.KEY_EMPLOYEE_ID, "E001");
        session.saveString(MySharedPreference.KEY_HR_INFO_NOTIF_INTERVAL, "120");
        File old = HRUtil.createImageFile(app, true, "IMG_", ".jpg");
        File fresh = HRUtil.createImageFile(app, true, "IMG_", ".jpg");
        // Two days back is older than the one-day age that clearTempFiles keeps, while fresh keeps
        // its current time.
        old.setLastModified(System.currentTimeMillis() - Duration.ofDays(2).toMillis());
        long start = System.currentTimeMillis();

        round();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Trigger time minus the start, in seconds and rounded, must be the stored 120; e.g. a
        // trigger 120004 ms after start gives 120.004, rounded to 120.
        assertEquals(120, Math.round((alarm.triggerAtTime - start) / 1000.0));
        assertEquals(new TreeSet<>(List.of("Leave approved", "Payslip")), titles());
        // Both posted items' IDs, 12 and 15, must reach the backend's confirmation list.
        Waits.until(() -> backend.confirmed.containsAll(List.of("12", "15")));
        assertEquals("E001", backend.reports.get(0).get("employee_id"));

        // Moving the main looper five seconds on lets the cleanup finish; only the file older than
        // a day is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(old.exists());
        assertTrue(fresh.exists());

        // the next round finds nothing new
        round();
        assertEquals(2, notifications.getAllNotifications().size());
    }

    @Test
    public void anErrorReplyPostsAndConfirmsNothingAndAShortIntervalBecomesAMinute() {
        // No employee ID is stored in this test, and the reply counts as an error; a stored
        // interval of 5 seconds is raised to the 60 checked below.
        session.saveString(MySharedPreference.KEY_HR_INFO_NOTIF_INTERVAL, "5");
        long start = System.currentTimeMillis();

        round();

        assertEquals(60, Math.round((alarms.getNextScheduledAlarm().triggerAtTime - start) / 1000.0));
        assertEquals(0, notifications.getAllNotifications().size());
        assertTrue(backend.confirmed.isEmpty());
    }
}
