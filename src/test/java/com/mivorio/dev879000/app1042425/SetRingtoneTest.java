/*
 * Tests setting a row's track as ringtone, notification or alarm sound: the write-settings and
 * storage permission flows, the toasts that refuse the request, and the sound actually written.
 * Rows and entries are reached through TrackInfoTest.open, choose and entry. A started
 * SetRingtoneService is read back through its RINGTONE_TYPE extra, and the service's result
 * broadcasts are collected in answers. Permission answers are fed in through answer and
 * receiveResult in place of the system screens. Group 1 maps to ringtone, 2 to notification and 3
 * to alarm, and a storage request uses the group number as its request code.
 */
package com.mivorio.dev879000.app1042425;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: setting a track as a sound from a row menu (groups 1, 2, 3) and the permission flows. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Prefix of the service's action and extra names, dot included, so substring(SERVICE.length())
     * leaves only a short name such as RINGTONE_SET.
     */
    private static final String SERVICE = "com.mivorio.dev879000.app1042425.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance per test, so answers never carries results over between
     * tests.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        AppHost.install();
        // Storage counts as mounted unless a test changes it, as refusalsGiveTheScreensToasts
        // does.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    private void canWriteSettings(boolean allowed) {
        // Uses the string op name, then asserts that the platform call Settings.System.canWrite
        // agrees.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    /** The RINGTONE_TYPE of the SetRingtoneService start that is pending, -1 for none. */
    private int startedType() {
        // peekNextStartedService leaves the intent queued, so tests clear started services before
        // checking again.
        Intent intent = shadowOf(app).peekNextStartedService();
        return intent == null ? -1 : intent.getIntExtra(SERVICE + "RINGTONE_TYPE", -1);
    }

    /** Answers the pending storage permission request as the system's permission screen does. */
    private static void answer(Activity activity, int requestCode, int result) {
        // The names and results go in the extras the platform uses for a permission answer, and
        // the who string routes the result to the activity's permission callback.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppHost.run();
    }

    @Test
    public void setsBundledTrackAsEachSound() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        canWriteSettings(true);
        Audio601718 activity = TrackInfoTest.open(Audio601718.class);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Group g is chosen on row g - 1, and types[g - 1] is the default sound it must replace.
        for (int group = 1; group <= 3; group++) {
            TrackInfoTest.choose(activity, group - 1, group);
            AppHost.run();
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]);
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                // Each default sound must open through the content resolver and hold 4044 bytes.
                assertEquals(4044, ByteStreams.toByteArray(in).length);
            }
        }
        // Three successes and no ERROR broadcast.
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", answers.toString());
    }

    @Test
    public void writeSettingsPermissionFlow() {
        shadowOf(app).grantPermissions(STORAGE);
        canWriteSettings(false);
        Audio601718 activity = TrackInfoTest.open(Audio601718.class);
        ShadowActivity screen = shadowOf(activity);
        // Granted in the settings screen: the notification sound is set.
        TrackInfoTest.choose(activity, 0, 2);
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = screen.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWriteSettings(true);
        // With the right now granted, the OK result starts the service for the notification sound.
        screen.receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, startedType());
        // The earlier start is cleared so that the -1 checks below see only new starts.
        shadowOf(app).clearStartedServices();
        // Denied there: nothing is set, and a later grant does not act on it.
        canWriteSettings(false);
        TrackInfoTest.choose(activity, 0, 2);
        click(DialogInterface.BUTTON_POSITIVE);
        // The cancelled result drops the pending request, so the later OK with the old intent must
        // start nothing.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        canWriteSettings(true);
        screen.receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(-1, startedType());
        // Dialog cancelled: the settings screen is not opened and nothing is pending.
        canWriteSettings(false);
        TrackInfoTest.choose(activity, 0, 2);
        // The dialog is cancelled instead of a button being pressed.
        ShadowDialog.getLatestDialog().cancel();
        AppHost.run();
        assertNull(screen.getNextStartedActivityForResult());
        canWriteSettings(true);
        screen.receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(-1, startedType());
    }

    @Test
    public void storagePermissionFlow() {
        // Storage is not granted in this test, so with no rationale due the request is made at
        // once, without a dialog.
        canWriteSettings(true);
        Audio601718 activity = TrackInfoTest.open(Audio601718.class);
        ShadowActivity screen = shadowOf(activity);
        // Asked at once; granted: the alarm sound is set; denied: nothing.
        TrackInfoTest.choose(activity, 0, 3);
        assertEquals(3, screen.getLastRequestedPermission().requestCode);
        answer(activity, 3, PackageManager.PERMISSION_GRANTED);
        assertEquals(RingtoneManager.TYPE_ALARM, startedType());
        shadowOf(app).clearStartedServices();
        TrackInfoTest.choose(activity, 0, 3);
        // A denial starts no service; this is checked after the clear above.
        answer(activity, 3, PackageManager.PERMISSION_DENIED);
        assertEquals(-1, startedType());
        // With a rationale: asked after OK; cancelling the rationale asks nothing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // The last request is kept so the test can show that cancelling the rationale dialog makes
        // no new one: the same object must still be the last request.
        ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
        TrackInfoTest.choose(activity, 0, 2);
        ShadowDialog.getLatestDialog().cancel();
        AppHost.run();
        assertSame(asked, screen.getLastRequestedPermission());
        TrackInfoTest.choose(activity, 0, 2);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, screen.getLastRequestedPermission().requestCode);
        answer(activity, 2, PackageManager.PERMISSION_GRANTED);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, startedType());
    }

    @Test
    public void refusalsGiveTheScreensToasts() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        canWriteSettings(true);
        ContentServer server = new ContentServer(new File("stubs/content"));
        server.useAsProxy();
        try {
            Audio601723 podcast = TrackInfoTest.open(Audio601723.class);
            // Row 2 of the podcast is the live stream, and group 2 is the notification sound.
            TrackInfoTest.choose(podcast, 2, 2);
            assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        } finally {
            // The server is stopped even when an assert fails.
            server.stop();
        }
        Audio601718 activity = TrackInfoTest.open(Audio601718.class);
        // The ringtone entry is taken while the phone type still offers it.
        MenuItem ringtone = TrackInfoTest.entry(activity, 0, 1);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone the entry is left out of the menu, yet selecting the saved item must still
        // be refused with a toast.
        assertNull(TrackInfoTest.entry(activity, 0, 1));
        activity.onContextItemSelected(ringtone);
        assertEquals("This device has no phone, so no ringtone can be set.", ShadowToast.getTextOfLatestToast());
        // With storage removed, the alarm request is refused before any service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        TrackInfoTest.choose(activity, 0, 3);
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, startedType());
    }
}
