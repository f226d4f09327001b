/*
 * Tests the game's device-information, install-referrer, advertising-id, intent-launching,
 * contacts, clipboard and manage-space code. Each test first sets the Robolectric shadows of the
 * system services: telephony, settings, Build.SERIAL, Wi-Fi, connectivity, package manager, StatFs
 * and content resolver. It then calls PlatformUI or GameMain, which read those services. Intents
 * the game starts are taken one at a time from the launched activity's shadow. Setup resets Engine
 * and launches the game, and teardown closes it.
 */
package com.ralvanex.icefarm.ru;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Parcel;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.ManageSpaceActivity;
import com.ralvanex.acountry.PlatformUI;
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
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J12 to J15 through the launched game's PlatformUI and GameMain, and the manage-space screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
    /**
     * This is the application Robolectric runs the game in, so shadows set on its system services
     * are the ones the game reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<IceFarm> controller;
    private GameMain game;
    private PlatformUI platform;

    @Before
    public void setUp() {
        Engine.reset();
        controller = Device.launch();
        game = GameMain.instance();
        platform = game.getPlatformUI();
    }

    @After
    public void tearDown() {
        Device.close(controller);
    }

    /**
     * The IMEI is set here but is read only with READ_PHONE_STATE; without the permission the game
     * returns an empty IMEI even for a valid one.
     */
    private void setIds(String imei, String androidId, String serial) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        // a device reads System's android_id from Secure
        Settings.System.putString(app.getContentResolver(), "android_id", androidId);
        // Writing both tables means the game sees the same id whichever one it reads.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        // Build.SERIAL is a static final field, so the test overwrites it through reflection for
        // the whole test process.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
    }

    private void setMac(String mac) {
        // WifiInfo has no public constructor, so the shadow's factory makes one.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private void setNetwork(int type) {
        // A negative type stands for no active network: the connectivity shadow then returns null,
        // which the game reports as reachability 0.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private Intent nextStarted() {
        // Each call removes one started intent, so consecutive calls see the game's intents in the
        // order they were started.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void deviceInformationReachesTheGame() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        setIds("356938035643809", "a148faa8d76b100a", "R58M40ABCDE");
        setMac("02:1a:11:f0:c4:7e");
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // The installer package name is what getAppStoreName returns.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        // The third count is the number of available blocks, and the expected values treat it as
        // 4096-byte blocks: 10 blocks give 40960 bytes for the cache directory (true) and 20 give
        // 81920 for the files directory (false).
        ShadowStatFs.registerStats(app.getCacheDir(), 100, 50, 10);
        ShadowStatFs.registerStats(app.getFilesDir(), 100, 50, 20);

        // Version 4 is the random UUID form.
        assertEquals(4, UUID.fromString(platform.generateUUID()).version());
        assertEquals("356938035643809", platform.getAndroidIMEI());
        assertEquals("a148faa8d76b100a", platform.getAndroidID());
        // echo -n a1b2c3d4e5f60718 | sha1sum
        assertEquals("63b642923568a42f9247afc1768ea95c72a4d588", platform.getODIN1());
        assertEquals("R58M40ABCDE", platform.getAndroidSerial());
        // The colons are removed and the lowercase hex digits are kept.
        assertEquals("021a11f0c47e", platform.getMacAddressForWifi());
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The game reports midnight as hour 24 rather than 0, so at 00:30 it returns 24.
        assertEquals(hour == 0 ? 24 : hour, platform.getLocalHour());
        assertEquals(Calendar.getInstance().get(Calendar.MINUTE), platform.getLocalMinute());
        assertEquals(10 * 4096L, platform.getFreeDiskSpaceInBytes(true));
        assertEquals(20 * 4096L, platform.getFreeDiskSpaceInBytes(false));
        // Wi-Fi is reported as 1, mobile as 2 and no network as 0.
        assertEquals(1, platform.getNetworkReachability());
        assertEquals("com.android.vending", platform.getAppStoreName());
    }

    @Test
    public void placeholderIdsBecomeEmptyAndTheRestFollowsTheRules() {
        // The phone-state permission has not been granted yet, so the valid IMEI still comes back
        // empty, and "unknown" for the other two ids is treated as no id.
        setIds("356938035643809", "unknown", "unknown");
        assertEquals("", platform.getAndroidIMEI());
        assertEquals("", platform.getAndroidID());
        assertEquals("", platform.getAndroidSerial());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Even with the permission granted, these placeholder values all come back as empty
        // strings.
        setIds("000000000000000", "0", "0");
        assertEquals("", platform.getAndroidIMEI());
        assertEquals("", platform.getAndroidID());
        assertEquals("", platform.getAndroidSerial());
        // A missing MAC address gives an empty string rather than null.
        setMac(null);
        assertEquals("", platform.getMacAddressForWifi());

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertEquals(2, platform.getNetworkReachability());
        setNetwork(-1);
        assertEquals(0, platform.getNetworkReachability());

        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.example.a.store.with.a.long.name");
        // The name is cut to 32 characters, so the trailing "name" is dropped and the final dot is
        // kept.
        assertEquals("com.example.a.store.with.a.long.", platform.getAppStoreName());
    }

    @Test
    public void referrerParametersAreJoinedAndThenCleared() {
        // The referrer is empty before any broadcast has arrived.
        assertEquals("", platform.getInstallReferrer());
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dstore%26utm_medium%3Dbanner%26utm_campaign%3Dspring%2520sale"));
        // The broadcast reaches the game's receiver only once the main looper runs.
        shadowOf(getMainLooper()).idle();
        assertEquals("utm_source=store;utm_medium=banner;utm_campaign=spring%20sale", platform.getInstallReferrer());
        // Reading the referrer clears it, so a second read returns an empty string.
        assertEquals("", platform.getInstallReferrer());
    }

    @Test
    public void advertisingIdComesFromPlayServicesLater() throws Exception {
        String gms = "com.google.android.gms";
        // Registering the package lets the game find Play services before it binds to the
        // advertising-id service.
        shadowOf(app.getPackageManager()).addPackage(gms);
        // The latch holds back the binder's reply so the first getAdvertisingId call returns
        // before any id has arrived.
        final CountDownLatch answer = new CountDownLatch(1);
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Only the first transaction code is answered; any other code returns false.
                if (code != FIRST_CALL_TRANSACTION) {
                    return false;
                }
                // This throws unless the caller wrote this interface token first, so a mismatched
                // descriptor fails the call.
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                try {
                    // The call blocks on the game's background thread until the test releases the
                    // latch.
                    answer.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return false;
                }
                // The reply follows the AIDL layout: a no-exception header, then the string.
                reply.writeNoException();
                reply.writeString("38400000-8cf0-11bd-b23e-10b96e40000d");
                return true;
            }
        };
        Intent bind = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage(gms);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(gms, "AdvertisingIdService"), service);
        // The shadow hands the binder straight to the game's connection callback when bindService
        // is called with the intent above.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);

        // The first call returns empty because the binder query is still held by the latch.
        assertEquals("", platform.getAdvertisingId());
        answer.countDown();
        String id = "";
        // The id is polled for up to 500 × 10 ms while the game's background fetch completes.
        for (int i = 0; i < 500 && id.isEmpty(); i++) {
            Thread.sleep(10);
            id = platform.getAdvertisingId();
        }
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", id);
    }

    @Test
    public void urlAndStorePageOpenInAViewer() {
        assertTrue(platform.openUrl("https://example.com/help"));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/help"), view.getData());

        // The package name becomes a market details URI.
        game.goToRateApp("com.ralvanex.icefarm.ru");
        view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("market://details?id=com.ralvanex.icefarm.ru"), view.getData());
    }

    @Test
    public void mailSmsContactsAndClipboard() throws Exception {
        // No installed activity handles the mail or SMS intents yet.
        assertFalse(game.canSendEmail());
        assertFalse(game.canSendSms());
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName mail = new ComponentName("org.example.mail", "Compose");
        ComponentName sms = new ComponentName("org.example.sms", "Compose");
        pm.addActivityIfNotPresent(mail);
        pm.addActivityIfNotPresent(sms);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("message/rfc822");
        // The checks resolve against these filters: a mail composer must accept ACTION_SEND with
        // message/rfc822, and an SMS composer ACTION_SENDTO with the smsto scheme.
        pm.addIntentFilterForActivity(mail, send);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addDataScheme("smsto");
        pm.addIntentFilterForActivity(sms, sendTo);
        assertTrue(game.canSendEmail());
        assertTrue(game.canSendSms());

        byte[] report = "log".getBytes("UTF-8");
        // The attachment bytes are written to the files directory and shared through the
        // file-provider URI with a read-permission grant.
        game.sendEmail("me@example.com", "help@example.com", "Hello", "Report", "report.txt", "text/plain", report);
        Intent mailIntent = nextStarted();
        assertEquals(Intent.ACTION_SEND, mailIntent.getAction());
        assertArrayEquals(new String[] { "help@example.com" }, mailIntent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Report", mailIntent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", mailIntent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://com.ralvanex.icefarm.ru.fileprovider/documents/report.txt"), mailIntent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((mailIntent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(report, Files.readAllBytes(new File(app.getFilesDir(), "report.txt").toPath()));
        // With no file name and no data, the mail goes out without a stream extra.
        game.sendEmail("", "help@example.com", "Hi", "No file", "", "", null);
        assertNull(nextStarted().getParcelableExtra(Intent.EXTRA_STREAM));

        game.sendSms("", "+7 900 123", "Join me");
        Intent smsIntent = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, smsIntent.getAction());
        // The number's spaces are encoded in the data URI, so it is decoded before comparing.
        assertEquals("smsto:+7 900 123", Uri.decode(smsIntent.getDataString()));
        assertEquals("Join me", smsIntent.getStringExtra("sms_body"));

        RoboCursor data = new RoboCursor();
        data.setColumnNames(Arrays.asList("contact_id", "display_name", "mimetype", "data1"));
        // Rows with the same contact_id are merged into one entry, and their data goes into phones
        // or emails by mimetype; a contact with no email row gets an empty emails array.
        data.setResults(new Object[][] { { 7L, "Ann", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+1 555" },
                { 7L, "Ann", CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ann@example.com" },
                { 9L, "Bob", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+1 777" } });
        // The cursor is returned for queries on the contacts Data URI, which is where getContacts
        // reads.
        shadowOf(app.getContentResolver()).setCursor(Data.CONTENT_URI, data);
        assertEquals("[{\"name\":\"Ann\",\"phones\":[\"+1 555\"],\"emails\":[\"ann@example.com\"]},"
                + "{\"name\":\"Bob\",\"phones\":[\"+1 777\"],\"emails\":[]}]", game.getContacts());

        assertTrue(game.setToClipboard("FARM-42"));
        assertEquals("FARM-42", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void mailGoesOutWithoutTheAttachmentThatCannotBeWritten() {
        // The name includes directories that do not exist, so the file cannot be written and the
        // mail is sent without a stream.
        game.sendEmail("", "help@example.com", "Hello", "Report", "no/such/dir/report.txt", "text/plain", new byte[] { 1 });
        Intent mailIntent = nextStarted();
        assertEquals("Report", mailIntent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNull(mailIntent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void manageSpaceClearsTheCacheFilesOnlyAfterYes() throws Exception {
        File sub = new File(app.getCacheDir(), "maps");
        File top = new File(app.getCacheDir(), "a.bin");
        File inner = new File(sub, "b.bin");
        // One file sits at the top of the cache and one inside a subdirectory, so the test shows
        // whether clearing recurses.
        assertTrue(sub.mkdirs() && top.createNewFile() && inner.createNewFile());

        String name = app.getApplicationInfo().manageSpaceActivityName;
        // The manifest names this activity as the manage-space screen.
        assertEquals(ManageSpaceActivity.class.getName(), name);
        ManageSpaceActivity screen = Robolectric.buildActivity(ManageSpaceActivity.class, new Intent().setClassName(app, name)).setup().get();
        screen.findViewById(R.id.manageSpaceClearCache).performClick();
        // Answering No must leave the files in place; idling runs any work the dialog posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(top.exists() && inner.exists());

        screen.findViewById(R.id.manageSpaceClearCache).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(top.exists() || inner.exists());
        // Answering Yes deletes files at every depth but keeps the directories.
        assertTrue(sub.isDirectory());
    }
}
