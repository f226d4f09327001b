/*
 * Schedules local notifications and sends push messages through the launched game, then fires the
 * alarms, reads the notification that was posted and relaunches from its tap intent to see what
 * reaches the engine. setUp launches IceFarm for every test and tearDown closes it, so
 * GameMain.instance() is available throughout. Shown messages are kept in the package-named shared
 * preferences under "notifications", and a tap or a swipe must clear them. runPushService does the
 * service start-up itself, passing each started service intent to GCMIntentService.
 */
package com.ralvanex.icefarm.ru;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Globals;
import com.ralvanex.host.Device;
import com.ralvanex.host.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7 local notifications and J8 push, through the launched IceFarm and the manifest's components. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<IceFarm> controller;

    @Before
    public void setUp() {
        Engine.reset();
        controller = Device.launch();
    }

    @After
    public void tearDown() {
        Device.close(controller);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Reads the notification posted with id 0; tests call it again after each fire to get the
     * latest one.
     */
    private Notification posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    /**
     * String.valueOf turns a missing extra into the text "null", so the assertion then fails with
     * a readable value.
     */
    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /**
     * Only the default sound flag counts; a notification with a custom sound would read as silent.
     */
    private static boolean rings(Notification n) {
        return (n.defaults & Notification.DEFAULT_SOUND) != 0;
    }

    /**
     * Null means no shown messages are stored.
     */
    private String storedMessages() {
        return app.getSharedPreferences(GameConfig.getPackageName(), Context.MODE_PRIVATE).getString("notifications", null);
    }

    private void schedule(String json) {
        GameMain.instance().getLocalNotificationsMgr().schedule(json);
    }

    /**
     * Fires every scheduled alarm at once, whatever its trigger time, then idles so the receivers
     * and the notifications they post run.
     */
    private void fireAll() {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarms().fireAlarm(alarm);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Plays the push host: hands every intent started for GCMIntentService to the service. */
    private void runPushService() {
        // Idling first lets queued broadcasts run, and those can start the service.
        shadowOf(getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() == null) {
                continue; // the billing service's binding
            }
            // declared in the manifest
            assertEquals(GCMIntentService.class.getName(), app.getPackageManager().resolveService(i, 0).serviceInfo.name);
            // The service is built and its handler called directly on the test thread, so its work
            // is done when the call returns.
            Robolectric.buildService(GCMIntentService.class, i).create().get().onHandleIntent(i);
        }
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void localNotificationFiresAndItsTapDeliversTheCustomData() throws Exception {
        long now = System.currentTimeMillis();
        // time is given in seconds: 3600 becomes an alarm 3,600,000 ms from now.
        schedule("[{\"text\":\"Harvest ready\",\"time\":3600,\"bage_count\":1,\"custom_data\":[{\"gift\":\"7\"}]}]");
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.isAllowWhileIdle());
        // The 5000 ms tolerance covers the time between taking now and scheduling.
        assertEquals(now + 3600000, alarm.getTriggerAtMs(), 5000);

        fireAll();
        Notification n = posted();
        assertEquals(app.getString(R.string.app_name), text(n, Notification.EXTRA_TITLE));
        assertEquals("Harvest ready", text(n, Notification.EXTRA_BIG_TEXT));
        assertTrue(rings(n));

        // The intent that the tap would send, used below for a cold start after the game is
        // closed.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        Device.close(controller);
        Engine.reset();
        controller = Device.launch(tap);
        // The custom data comes back reshaped into key and value pairs; the second argument is
        // false for this cold start and true in the push test, where the tap reaches a stopped
        // activity.
        assertEquals(Arrays.asList("{\"data\":[{\"key\":\"gift\",\"value\":\"7\"}]}", "false"),
                Engine.calls("nativeSetNotificationCustomData").get(0));
        // Opening from the tap clears the stored messages.
        assertNull(storedMessages());
    }

    @Test
    public void oneMessageGivesBigTextAndSeveralTheInbox() throws Exception {
        schedule("[{\"text\":\"A\",\"time\":60,\"custom_data\":[]}]");
        fireAll();
        Notification n = posted();
        assertEquals("A", text(n, Notification.EXTRA_BIG_TEXT));
        // Each shown message is stored after a ":::" separator, so two messages read ":::B:::C".
        assertEquals(":::A", storedMessages());
        // no custom data: the tap brings nothing to the engine
        assertFalse(shadowOf(n.contentIntent).getSavedIntent().hasExtra(Globals.LOCAL_NOTIFY_CUSTOM_DATA));
        // swiped away: the list starts again
        n.deleteIntent.send();
        shadowOf(getMainLooper()).idle();
        assertNull(storedMessages());

        schedule("[{\"text\":\"B\",\"time\":60,\"custom_data\":[]},{\"text\":\"C\",\"time\":120,\"custom_data\":[]}]");
        fireAll();
        n = posted();
        // With two messages the count is 2, and the inbox lists the newest first.
        assertEquals(2, n.number);
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(Arrays.asList("C", "B"), Arrays.asList(lines[0].toString(), lines[1].toString()));
        assertEquals(":::B:::C", storedMessages());
        // swiped away after two were shown: cleared, and nothing throws
        n.deleteIntent.send();
        shadowOf(getMainLooper()).idle();
        assertNull(storedMessages());
    }

    @Test
    public void storedAlarmsAreCancelledAtTheNextStart() throws Exception {
        // the entry without custom_data ends the list: the one after it is not scheduled
        schedule("[{\"text\":\"A\",\"time\":60,\"custom_data\":[]},{\"text\":\"B\",\"time\":60,\"custom_data\":[]},"
                + "{\"text\":\"no data\",\"time\":60},{\"text\":\"C\",\"time\":60,\"custom_data\":[]}]");
        // Only A and B come before the entry without custom_data, so two alarms are set.
        assertEquals(2, alarms().getScheduledAlarms().size());

        Device.close(controller);
        controller = Device.launch();
        // The relaunch cancels every alarm that was stored, not only those already past.
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void pushRegistersAndItsMessageTapDeliversRemoteData() throws Exception {
        Device.giveSurface(controller.get(), 1280, 720);
        runPushService();
        String regId = GCMRegistrar.getRegistrationId(app);
        // The registration id must start with the configured sender id and a colon, and it is
        // passed on unchanged to the engine.
        assertTrue(regId.startsWith(GameConfig.getGCMSenderId() + ":"));
        assertEquals(Arrays.asList(regId), Engine.calls("nativeGCMSetRegistrationId").get(0));

        // Extras other than title and message become the custom data, which is why gift 9 appears
        // below.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("title", "Farm").putExtra("message", "Come back").putExtra("gift", "9");
        app.sendBroadcast(push);
        runPushService();
        Notification n = posted();
        assertEquals("Farm", text(n, Notification.EXTRA_TITLE));
        assertEquals("Come back", text(n, Notification.EXTRA_BIG_TEXT));
        assertTrue(rings(n));

        // the game is in the background when the notification is tapped
        controller.pause().stop();
        Engine.reset();
        // The tap intent arrives through onNewIntent on the stopped activity, followed by restart
        // and resume.
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent()).restart().resume();
        assertEquals(Arrays.asList("{\"data\":[{\"key\":\"gift\",\"value\":\"9\"}]}", "true"),
                Engine.calls("nativeSetNotificationCustomData").get(0));
        assertNull(storedMessages());
    }

    @Test
    public void silentPushModeGivesNoSound() throws Exception {
        // Silent push mode takes the sound off both push and local notifications.
        GameMain.instance().getPlatformUI().setSilentPushMode(true);
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("title", "Farm").putExtra("message", "Quiet"));
        runPushService();
        assertFalse(rings(posted()));
        schedule("[{\"text\":\"A\",\"time\":60,\"custom_data\":[]}]");
        fireAll();
        assertFalse(rings(posted()));
    }
}
