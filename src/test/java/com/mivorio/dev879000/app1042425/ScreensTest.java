/*
 * Drives the two playlist screens, Audio601718 and Audio601723, under Robolectric and checks what
 * a user sees and can do on them: titles, rows, idle player controls, shuffle and repeat settings,
 * sharing, scrolling to the current track, rotation, refresh and the confirm dialogs for setting a
 * sound. Each test builds a screen through open and reads rows only after list has measured and
 * laid out the RecyclerView at a chosen height. Every menu read goes through menu, which rebuilds
 * the options menu first so that items and checks reflect the present player. setUp serves stub
 * content from stubs/content through a ContentServer used as proxy, and tearDown stops it after
 * every test.
 */
package com.mivorio.dev879000.app1042425;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The two given screens (Audio601718, Audio601723) through their views, menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The index in this list matches the first index of the expected arrays in the tests: 0 for
     * Audio601718, 1 for Audio601723.
     */
    private static final List<Class<? extends AppCompatActivity>> SCREENS = Arrays.asList(Audio601718.class, Audio601723.class);
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        server.useAsProxy();
        AppHost.install();
        // Every media source reports a duration of 60000 ms and no preparation delay, which is why
        // a playing track shows 1:00 as its total time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void screensShowTitleTracksAndIdleControls() {
        // Per screen, in SCREENS order: entry 0 is the screen title, entries 1 to 3 are the titles
        // of the three rows.
        String[][] expected = {{"Tracks", "Track 1", "Track 2", "Track 3"},
                {"Podcast", "Episode 1", "Episode 2", "Mivorio Live"}};
        for (int s = 0; s < 2; s++) {
            AppCompatActivity a = open(SCREENS.get(s)).get();
            assertEquals(expected[s][0], a.getTitle().toString());
            assertEquals(expected[s][0], ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
            // Masking with DISPLAY_HOME_AS_UP leaves 0 only when the screen shows no up arrow.
            assertEquals(0, a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
            // A list 4000 pixels high lays out all three rows from the top, so child i is row i.
            RecyclerView list = list(a, 4000);
            assertEquals(3, list.getAdapter().getItemCount());
            for (int i = 0; i < 3; i++) {
                assertEquals(expected[s][i + 1], text(list.getChildAt(i), R.id.row_title));
            }
            // Nothing has been played yet, so the player area is idle: no title, zero time, play
            // shown instead of pause, and the seek bar disabled.
            assertEquals("No track", text(a.getWindow().getDecorView(), R.id.track_title));
            assertEquals("0:00", text(a.getWindow().getDecorView(), R.id.time_current));
            assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
            assertFalse(a.findViewById(R.id.seekbar).isEnabled());
            // Only the podcast's list can be refreshed (expanded again).
            assertEquals(s == 1, menu(a).findItem(R.id.refresh) != null);
        }
        // Artwork told to fit a share of an ancestor that is not above it still measures.
        Activity a = open(Audio601723.class).get();
        // The ratio parent, the recycler, is a sibling of this view rather than an ancestor,
        // because the view is added to the content frame. With exact specs of 100 by 50, the
        // measured width must stay 100.
        AspectRatioImageView art = new AspectRatioImageView(a, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectParentId, "@id/recycler").addAttribute(R.attr.aspectWidthRatio, "0.5").build());
        ((ViewGroup) a.findViewById(android.R.id.content)).addView(art);
        art.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        assertEquals(100, art.getMeasuredWidth());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() {
        // Settings made on a first instance must show on a new instance after the first is
        // destroyed.
        for (Class<? extends AppCompatActivity> type : SCREENS) {
            ActivityController<? extends AppCompatActivity> first = open(type);
            AppCompatActivity a = first.get();
            AudioService player = AppHost.get(AudioService.class);
            a.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
            // Three clicks starting from off go to one track, then all tracks, then back to off,
            // so the loop ends where it began.
            String[] cycle = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
            for (String toast : cycle) {
                a.findViewById(R.id.indicator_repeat).performClick();
                assertEquals(toast, ShadowToast.getTextOfLatestToast());
            }
            assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
            // The menu item sets the mode directly, without the click cycle, and the indicator
            // must switch to the repeat-one icon.
            menu(a).performIdentifierAction(R.id.repeat_mode_single, 0);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(a, R.id.indicator_repeat));
            close(first);

            // The fresh instance must read back both modes that the first one stored.
            ActivityController<? extends AppCompatActivity> second = open(type);
            a = second.get();
            assertTrue(menu(a).findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu(a).findItem(R.id.repeat_mode_single).isChecked());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(a, R.id.indicator_repeat));
            menu(a).performIdentifierAction(R.id.shuffle_mode_off, 0);
            menu(a).performIdentifierAction(R.id.repeat_mode_all, 0);
            // The service is looked up again after the reopen, so the asserts read the instance
            // AppHost holds now.
            player = AppHost.get(AudioService.class);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
            assertTrue(menu(a).findItem(R.id.shuffle_mode_off).isChecked());
            assertTrue(menu(a).findItem(R.id.repeat_mode_all).isChecked());
            // From all tracks the click cycle goes to off, which shows that the menu and the
            // buttons share one state.
            a.findViewById(R.id.indicator_repeat).performClick();
            assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
            close(second);
        }
    }

    @Test
    public void shareFromMenuAndRowAndGotoCurrentTrack() {
        // Audio601718 shares the app with nothing current; Audio601723 plays its first episode first.
        String[][] expected = {{"Listening to Mivorio Audio", "Listening to Track 3"},
                {"Listening to Episode 1 http://content.mivorio.test/Audio601723/episode1.wav",
                        "Listening to Mivorio Live http://content.mivorio.test/live"}};
        for (int s = 0; s < 2; s++) {
            AppCompatActivity a = open(SCREENS.get(s)).get();
            // Before anything plays, both screens answer with a toast instead of scrolling.
            menu(a).performIdentifierAction(R.id.goto_current_track, 0);
            assertEquals("No current track", ShadowToast.getTextOfLatestToast());
            if (s == 1) {
                // On the podcast screen the first episode is started, so the menu share names it
                // together with its URL.
                list(a, 4000).getChildAt(0).performClick();
                AppHost.run();
            }
            menu(a).performIdentifierAction(R.id.share, 0);
            assertEquals(expected[s][0], sharedText(a));
            // Sharing from row 2 names that row's item, whatever is playing.
            chooseFromRowMenu(list(a, 4000), 2, "Share");
            assertEquals(expected[s][1], sharedText(a));

            // With the last track playing, a list one row high scrolls to it.
            list(a, 4000).getChildAt(2).performClick();
            AppHost.run();
            // The row height from the tall layout is used to shrink the list to one row, so only
            // one row can be completely visible.
            int rowHeight = list(a, 4000).getChildAt(0).getHeight();
            assertEquals(0, firstVisible(list(a, rowHeight)));
            // goto_current_track must scroll so that row 2, the playing one, becomes the first
            // completely visible row.
            menu(a).performIdentifierAction(R.id.goto_current_track, 0);
            assertEquals(2, firstVisible(list(a, rowHeight)));
        }
    }

    @Test
    public void listPositionIsKeptAfterPause() {
        for (Class<? extends AppCompatActivity> type : SCREENS) {
            ActivityController<? extends AppCompatActivity> first = open(type);
            RecyclerView list = first.get().findViewById(R.id.recycler);
            // scrollToPosition takes effect at the next layout, which list runs at the list's
            // present height; the first completely visible row is then 1.
            list.scrollToPosition(2);
            assertEquals(1, firstVisible(list(first.get(), list.getHeight())));
            // The screen is taken down in lifecycle order, and the new instance must come back at
            // row 1 without a scroll of its own.
            close(first);
            RecyclerView second = open(type).get().findViewById(R.id.recycler);
            assertEquals(1, firstVisible(second));
        }
    }

    @Test
    public void trackInfoAndPlayerStateSurviveRotation() {
        ActivityController<Audio601723> controller = open(Audio601723.class);
        Audio601723 a = controller.get();
        list(a, 4000).getChildAt(0).performClick();
        AppHost.run();
        // The row of the playing track shows its state and offers pause and stop.
        assertEquals("Playing", text(list(a, 4000).getChildAt(0), R.id.row_state));
        // Rows that are not playing hide the state view.
        assertEquals(View.GONE, list(a, 4000).getChildAt(1).findViewById(R.id.row_state).getVisibility());
        assertTrue(rowMenu(list(a, 4000), 0).containsAll(Arrays.asList("Pause", "Stop", "Play from the start")));
        // An idle row offers downloading and play instead of pause and stop.
        assertTrue(rowMenu(list(a, 4000), 1).containsAll(Arrays.asList("Download and play", "Download", "Play")));
        // Track info opened for row 1 must show that row's title, Episode 2, not the playing
        // Episode 1.
        chooseFromRowMenu(list(a, 4000), 1, "Track info");
        AppHost.run();
        assertEquals("Episode 2", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));

        // recreate destroys and rebuilds the screen as a configuration change does. The new
        // instance must still show Episode 1 playing, the 1:00 total from setUp's 60000 ms, and
        // pause instead of play.
        controller.recreate();
        AppHost.run();
        a = controller.get();
        assertEquals("Episode 1", text(a.getWindow().getDecorView(), R.id.track_title));
        assertEquals("1:00", text(a.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        // Robolectric does not bring managed dialogs back: the new screen creates and prepares dialog 2 as Android would.
        Dialog info = a.onCreateDialog(2);
        // create builds the dialog's views, which onPrepareDialog needs in order to fill in the
        // title.
        info.create();
        a.onPrepareDialog(2, info);
        assertEquals("Episode 2", text(info.getWindow().getDecorView(), R.id.title_text));
    }

    /** Issue 3: setting a sound asks first for the settings right, then for storage; both through the confirm dialog. */
    @Test
    public void confirmDialogButtonsLeadToSettingsAndPermissionRequest() {
        for (Class<? extends AppCompatActivity> type : SCREENS) {
            AppCompatActivity a = open(type).get();
            ShadowActivity shadow = shadowOf(a);
            // Each call to getNextStartedActivity removes one intent, so this loop empties the
            // queue and the asserts below see only intents started by this dialog.
            while (shadow.getNextStartedActivity() != null) {
                // the previous screen's permission request
            }
            // With the settings right refused, choosing the entry opens the confirm dialog first.
            allowWriteSettings(a, false);
            chooseFromRowMenu(list(a, 4000), 0, "Set as notification sound");
            AlertDialog dialog = confirmDialog("the app needs the right to change system settings");
            assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            // Cancel must start nothing.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadow.getNextStartedActivity());

            chooseFromRowMenu(list(a, 4000), 0, "Set as notification sound");
            dialog = confirmDialog("the app needs the right to change system settings");
            assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            // OK opens the system write-settings screen for this package, for a result.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent settings = shadow.peekNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertEquals("package:com.mivorio.dev879000.app1042425", settings.getDataString());

            // Back from the settings with the right granted: storage access is asked with a reason.
            allowWriteSettings(a, true);
            shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            // Delivering the settings result with the right now granted goes on to the storage
            // check; because a rationale is due, that check also goes through the dialog.
            shadow.receiveResult(settings, Activity.RESULT_OK, null);
            dialog = confirmDialog("the app saves it to the storage");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            // Request code 2 goes with the notification sound, as it does in SetRingtoneTest.
            assertEquals(2, request.requestCode);
            assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        }
    }

    /** Issue 3: the refresh item shows a progress view while the podcast is expanded, its icon after. */
    @Test
    public void refreshShowsProgressWhileThePodcastExpands() {
        AppCompatActivity a = open(Audio601723.class).get();
        Menu menu = menu(a);
        // With no action view yet, the item shows its icon.
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        menu.performIdentifierAction(R.id.refresh, 0);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // While the expansion runs, a ProgressBar replaces the icon. After AppHost.run the view is
        // removed, the icon is back and the list holds three rows.
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        AppHost.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertNotNull(refresh.getIcon());
        assertEquals(3, list(a, 4000).getAdapter().getItemCount());
    }

    private static <T extends AppCompatActivity> ActivityController<T> open(Class<T> type) {
        // setup takes the activity through create, start and resume and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        AppHost.run();
        return controller;
    }

    private static void close(ActivityController<?> controller) {
        // The tests that reopen a screen rely on what it keeps across this pause, stop and
        // destroy.
        controller.pause().stop().destroy();
        AppHost.run();
    }

    private static Menu menu(AppCompatActivity activity) {
        // invalidateOptionsMenu only schedules the rebuild; idling the main looper runs it before
        // the toolbar's menu is read.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static RecyclerView list(Activity activity, int height) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Exact specs of 1080 by height, and a layout at the same size, make the list place its
        // row views at that size before the tests read or click them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        return list;
    }

    private static int firstVisible(RecyclerView list) {
        // Only rows lying fully inside the list count; a partly shown row does not.
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int iconOf(Activity activity, int id) {
        // Icons are compared by the resource the drawable was created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The entries of the row's context menu (opened by a long press, then closed). */
    private static List<String> rowMenu(RecyclerView list, int row) {
        // The long press must be handled; the context menu then appears as a platform AlertDialog
        // whose list holds MenuItems.
        assertTrue(list.getChildAt(row).performLongClick());
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            titles.add(((MenuItem) dialog.getListView().getItemAtPosition(i)).getTitle().toString());
        }
        // Dismissed so that no menu stays open for the next long press.
        dialog.dismiss();
        return titles;
    }

    /** Long-presses the row and picks the context menu entry with the given title. */
    private static void chooseFromRowMenu(RecyclerView list, int row, String title) {
        int index = rowMenu(list, row).indexOf(title);
        assertTrue("no row menu entry " + title, index >= 0);
        // rowMenu dismissed its menu, so the row is long-pressed again. The position was found by
        // title, so the order of the entries does not matter.
        assertTrue(list.getChildAt(row).performLongClick());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        // Idling runs what the selection posts to the main thread before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String sharedText(Activity activity) {
        // getNextStartedActivity takes the intent off the queue, so each share is read once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static AlertDialog confirmDialog(String messagePart) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Only part of the message has to match.
        assertTrue(text(dialog.getWindow().getDecorView(), android.R.id.message).contains(messagePart));
        return dialog;
    }

    private static void allowWriteSettings(Context context, boolean allowed) {
        // MODE_ERRORED makes the write-settings check fail and MODE_ALLOWED makes it pass, for
        // this uid and package.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
