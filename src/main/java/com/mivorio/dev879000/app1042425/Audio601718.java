/*
 * Runs a screen that lists audio tracks over a bar of play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound playback service and a bound cache service. The playlist
 * comes in asynchronously: a playlist manager service is started with LOAD or EXPAND intents,
 * answers by local broadcast, and hands the built playlist over through a static getter. The
 * playback service connection may arrive before or after the playlist, so both the connection
 * callback and the playlist receiver reconcile the local playlist with the service's and run any
 * pending auto-play. Shuffle and repeat modes are kept in shared preferences and pushed into both
 * the local and the service playlist. Context menu actions set ringtones after a permission flow,
 * share text, manage cached downloads or open a track info dialog filled by background info tasks.
 */
package com.mivorio.dev879000.app1042425;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio601718 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnContextMenuCreateListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; only isParentReachable consults it, asking whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentActivityChecker parentActivityChecker = new MivorioActivity.ParentActivityChecker();
    /**
     * A value of -1 means the app name resource has not been looked up yet; onCreate resolves it
     * once, and the share actions use it for their fallback text.
     */
    int appNameResId = -1;
    /**
     * Last swatch colour from onToolbarSwatchReady, used as the background of the music controls
     * bar.
     */
    private int toolbarSwatch;
    /**
     * Mirrors the text put in the track title view, even when the view is missing. Receivers
     * compare it with the no_track string to decide whether a title may be cleared, and it
     * survives rotation through the saved instance state.
     */
    private String statusText;
    /**
     * Set from the binder when the connection comes up and cleared in onDestroy. Almost every
     * player action checks it for null first, because the service may not be connected yet.
     */
    private AudioService audioService;
    /**
     * Holds a ringtone request while permission dialogs or the system settings screen are open.
     * The type is 1, 2 or 3 for ringtone, notification or alarm, and -1 in both fields means
     * nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Refreshed from the podcast preferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so a quick series of messages replaces the visible text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Both colours start as the same translucent white; applyColors replaces them from the toolbar
     * theme or from the swatch accent.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set as soon as bindService is called, so a second bind is not started
     * while the first is still pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These menu switches are never changed within this class; they gate which context and options
     * menu entries are offered.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Toggled by the blink timer so the elapsed time flashes while playback is paused.
     */
    private boolean blinkOn = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created with the activity, so its posts run on the UI thread; callbacks from background info
     * tasks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent extra AutoPlayTrack, or -1. Whichever of the service
     * connection and refreshList first finds both the playlist and the service ready consumes it
     * and resets it to -1, so it plays only once.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: starting a new one cancels the previous, and onStop cancels
     * and drops it.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated when dialog 2 is created and read again in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View infoView;
    /**
     * The info* fields hold the contents of the track info dialog and its scroll offset. They are
     * written to the saved instance state so the dialog can be rebuilt with the same text after a
     * configuration change.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched while the progress dialog 3 is up; it is saved as a
     * parcelable so the fetch can restart after rotation.
     */
    AudioItem gettingTrackInfo;
    InfoLoadTask infoTask;
    /**
     * The last stream uri whose metadata came back empty; a later info request for the same uri
     * shows empty info at once instead of going to the network again. It is volatile because it is
     * written from an info task callback and read on the UI thread.
     */
    volatile String lastBadUri;
    /**
     * True when the track list is expandable; such playlists go through the playlist manager for
     * load, save and refresh, and the refresh action is shown.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The spinner can be asked for before the options menu exists. startProgressWhenReady records
     * that request, and onCreateOptionsMenu applies it once refreshItem is found.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; when it is the same as the service's playlist the service's
     * instance is adopted, so both share one current index.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Cached view lookups; a null field is looked up again on next use. onStop nulls seekBar and
     * titleView so a later start finds the current views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Receives the playback service once binding completes, then brings the controls and playlist
     * into line with the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service rather than the service itself; the
            // steps below check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed first so the seek bar, times and buttons reflect what the
            // service is already doing.
            refreshPlayerControls();

            // A service that connects while paused on this playlist gets the blinking time, just
            // as a Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                if (blinkTimer != null)
                    blinkTimer.start();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist takes ours; a service with the same playlist gives us
                // its instance, so the list and the service share the current index. If the
                // service holds a different playlist it is left alone and keeps playing it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    // The adapter must be pointed at the adopted instance too, or the rows would
                    // keep showing the old object's current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A requested auto-play is deferred until the service is connected, then reset to
                // -1 so a later reconnect does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Icons are drawn from the saved preferences, which setShuffleMode and setRepeatMode
            // update.
            setShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; the audioService field keeps its last value until
            // onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Once connected, the cache service is given this screen's file names and a reconcile
            // pass starts. startCacheSync does nothing until a playlist is also present.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("Audio601718_cache.dat");
            cacheService.checkCached("audio_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the flag and the task lets a later connection start fresh.
            cacheBound = false;
            cacheStatusTask = null;
        }
    };
    /**
     * While paused, each tick flips the elapsed time view between visible and invisible;
     * stopBlinkTimer stops it and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second. It reposts itself only while the service is
     * playing, so it stops on pause or stop and is restarted from refreshPlayerControls.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int ms = audioService.getCurrentPosition();
                // The service reports -1 when it has no position, and the label falls back to
                // 0:00.
                if (ms != -1) {
                    seekBar.setProgress(ms);
                    setCurrentTime(TimeFormatter.format(ms));
                } else {
                    seekBar.setProgress(ms);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Reads the repeat mode stored under REPEAT_MODE, defaulting to OFF. valueOf throws on a name
     * that matches no constant. The fallback chain runs only when no preferences object is
     * returned: the playlist's mode first, then the service's, then OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;

    }

    /**
     * Builds the share text for a track. For example, title Song, no album, artist Band and year
     * 1999 give "Song (Band, 1999)", with the uri appended after a space when the item has a
     * shareable uri. Without a title the uri alone is used, and with neither the text is empty.
     * The result is always wrapped in the listening_to format string.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String now;
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            now = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                now += " (";
                if (hasAlbum) {
                    now += album;
                    if (hasArtist)
                        now += ", " + artist;
                    if (hasYear)
                        now += ", " + year;
                } else if (hasArtist) {
                    now += artist;
                    if (hasYear)
                        now += ", " + year;
                } else if (hasYear)
                    now += year;
                now += ")";
            }
            if (audioItem.hasShareableUri()) {
                if (now.length() > 0)
                    now += " ";

                now += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0)
            now = audioItem.uri;
        else
            now = "";
        return getString(R.string.listening_to, now);
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the per-activity
     * preferences that saveListPosition uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev879000.app1042425.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets a ringtone, notification or alarm sound once external storage write permission is held.
     * The type (1, 2 or 3) is also the permission request code, so onRequestPermissionsResult can
     * finish the job with pendingIndex. If a rationale is due, a confirm dialog asks first: OK
     * requests the permission, and Cancel or dismissal clears the pending request.
     */
    private void setWithPermission(final int type, int index) {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingType, which still equals
                                        // type, so the result arrives under the same 1 to 3 code.
                                        ActivityCompat.requestPermissions(Audio601718.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With permission already held the action runs at once and the pending request is
            // cleared. Any type other than 1, 2 or 3 is dropped silently.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Applies a shuffle mode to the local and the service playlist and saves it under
     * PLAYLIST_MODE. The service playlist is shuffled again only when its order differs from the
     * freshly shuffled local one, so a shared playlist is not shuffled twice into different
     * orders. commit writes synchronously. A toast is shown only for a non-empty text, so menu
     * callers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (!(playlist != null && servicePlaylist.hasSameShuffle(playlist)))
                    servicePlaylist.shuffle();
            }
        }
        setShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * The timer may have left the time view invisible mid-blink, so it is made visible after
     * stopping.
     */
    private void stopBlinkTimer() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active colour. SEQUENTIAL and any
     * other mode reset the shuffle drawable with the inactive tint.
     */
    private void setShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The main gate for player UI updates: true only when the service is known and holds a
     * playlist that isSameAs reports equal to ours.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot rather than in the
     * intent; the intent carries only the action and the JSON file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev879000.app1042425.Audio601718.PlaylistManager.action.SAVE",
                null,
                this,
                Audio601718_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME", "Audio601718_playlist.json");
        Audio601718_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A cached copy counts only when the cache service is bound, the file name is non-empty and
     * the file at the service's cached path is present on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    // Brings the given playlist in line with the one the audio service holds and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service playlist no longer matches ours and is not the same list as the
                // new one, the service is playing something else, and it is not handed the new
                // playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current track selected in the new list. If the service's
                    // index is -1 or points at a different item than the one it is playing, the
                    // playing item is searched for in the new list first as an item and then by
                    // uri. For example, a playing track found at position 4 of the reloaded list
                    // becomes its current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or past the end is ignored, leaving the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list inherits the service's player state so rows and controls show it as
                // playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playback service broadcasts into UI changes. Every broadcast is ignored unless the
     * service is playing this screen's playlist, so another screen's playback cannot change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev879000.app1042425.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.STATE");
                intent.getIntExtra("com.mivorio.dev879000.app1042425.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Stopped:
                        // A Stopped broadcast can arrive after onStop nulled the cached seek bar,
                        // so the view is looked up again.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkTimer();
                        // The title is cleared on stop unless it already shows the no_track text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Paused leaves the seek position alone and starts the blinking elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();
                        break;
                    // While preparing, the title switches to the new track and the seek bar and
                    // elapsed time reset; the pause button shows so the user can cancel before
                    // playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                // Every state change redraws the list so the row marking the current track follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev879000.app1042425.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The service pushes seek positions in milliseconds, the same unit as the seek
                    // bar range set from getDuration.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev879000.app1042425.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev879000.app1042425.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. When the service is stopped the title is blanked
                // instead, unless it already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev879000.app1042425.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev879000.app1042425.broadcast.ERROR".equals(action)) {
                // Error messages from the service take the place of the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev879000.app1042425.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev879000.app1042425.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Treats the device as a phone unless the telephony manager reports PHONE_TYPE_NONE; a missing
     * manager still counts as a phone. Ringtone entries depend on this.
     */
    private boolean isPhoneAvailable() {
        boolean phoneAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            phoneAvailable = false;
        return phoneAvailable;
    }

    /**
     * statusText is updated even if the title view cannot be found, so the text can still be saved
     * and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Play and pause are mutually exclusive. A service playing another playlist still shows the
     * play button here, because playing is forced false unless this playlist is active.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null messages are ignored, and one toast is created lazily and reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A null uri is never new, and an empty-info lookup is skipped for the uri last recorded in
     * lastBadUri.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Starts a full rebuild of the playlist in the manager service. The expander is seeded with
     * this screen's path, saved modes and owner class, and the track arrays are passed as resource
     * ids for the manager to read. SAVE_AFTER_EXPANDING asks the manager to persist the result,
     * and the outcome comes back as PLAYLIST_EXPANDED or ERROR, which hide the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev879000.app1042425.Audio601718.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio601718_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio601718/playlist_1042425_879000_601718";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio601718_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILES_RES_ID", R.array.Audio601718_track_files);
        intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio601718_track_titles);
        intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio601718_track_descriptions);
        intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio601718_track_types);
        intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME", "Audio601718_playlist.json");
        intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the icon and saves it
     * under REPEAT_MODE. A toast is shown only when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws on a stored name that matches
     * no constant. The playlist, service and SEQUENTIAL fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * May be called from an info task callback, so the dialog work is posted to the UI thread. The
     * fetch state is cleared first so the progress dialog's cancel handler no longer sees a
     * running task.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        infoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed, not just dismissed, so it is rebuilt on the next
                    // request and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    String shoutcast = "";
                    // TrackInfo.empty() acts as a sentinel compared by identity. Real stream info
                    // adds the stream title under the track title, separated by a blank line, and
                    // builds a block of status, listener counts and bitrate, one per line.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        infoTitle = trackInfo.getStreamTitle().length() > 0
                                ? audioItem.title + separator + separator + trackInfo.getStreamTitle()
                                : audioItem.title;
                        shoutcast = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else
                        infoTitle = audioItem.title;
                    infoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides their sections
                    // for every track.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = audioItem.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUri(audioItem.uri);
                }
            });
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * One listener handles both buttons; it tells them apart with the which argument. Back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String promptText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(promptText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns the fixed string "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the active
     * tint and OFF with the inactive tint. Any other value resets the drawable with the inactive
     * tint and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button == null) {
            return;
        }
        int color = inactiveColor;
        switch (mode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected boolean isParentReachable() {
        return parentActivityChecker.isReachable(this, "material");
    }

    /**
     * Like setCurrentTime, it looks up the view lazily and skips the update if the layout has no
     * total time view.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant; from 23 on, the user must have
     * allowed it in system settings.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Checks run in order and each failure shows a toast and stops: external storage mounted,
     * playlist present, index valid, item not a live stream, and for ringtones only, a
     * telephony-capable device. The file copy and registration happen in SetRingtoneService, which
     * reports back through the RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(int trackIndex, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }

            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev879000.app1042425.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev879000.app1042425.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev879000.app1042425.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws, so callers may
     * pass only the three types handled here.
     */
    private String getTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Moves the local current index first, then fetches the row item from the adapter. Without an
     * item or a connected service it returns, leaving the index moved. Otherwise the service takes
     * the playlist with its error count and pending resume reset, and is started with a play
     * action carrying the index. A bind is started when not yet bound, so the connection callback
     * refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        audioService.setResumePending(false);

        Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
        intent.putExtra("com.mivorio.dev879000.app1042425.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Nulling the cached title view forces a fresh lookup on the next title update.
        titleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerControls();
        }
    }

    /**
     * Needs both a playlist and a bound cache service. It is called from the cache connection and
     * from refreshList, so whichever arrives last starts the sync. A running task is cancelled
     * before a new one is made.
     */
    private void startCacheSync() {
        if (playlist != null && cacheService != null) {
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * listIndex saved by saveListPosition. A pending auto-play runs only when the service is
     * stopped, or paused on another playlist, so a track already playing from this list is not
     * restarted.
     */
    private void refreshList() {
        startCacheSync();
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio601718));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, the method returns before the flag reset below.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Shown when the app may not write system settings. OK opens the system screen for this
     * package with request code 50, and onActivityResult resumes the pending request if the grant
     * was given. Cancel or dismissal drops it.
     */
    private void setWithWritePermission(final int type, int index) {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev879000.app1042425"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Saves the first fully visible row, falling back to 0 when none is fully visible or the list
     * is empty, together with the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        String playerState = playlist.playerState.name();
                        editor.putString("playerState", playerState);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * maxAge is in milliseconds and goes to the manager with the file name. A PLAYLIST_NOT_LOADED
     * answer makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev879000.app1042425.Audio601718.PlaylistManager.action.LOAD",
                null,
                this,
                Audio601718_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME", "Audio601718_playlist.json");
        intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Without a menu item yet, the request is remembered and replayed in onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * The flag is cleared even without a menu item, so a stale request is not replayed.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Negative indices from the adapter are ignored; any other index plays that row.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id for the action and its item id for the row position, which
     * onContextItemSelected decodes. Info needs a non-null item; ringtone also needs a
     * telephony-capable device.
     */
    @Override
    public final void onContextMenuCreate(ContextMenu contextMenu, int contextPosition) {
        if (playlist != null && playlist.isValidIndex(contextPosition)) {
            AudioItem audioItem = playlist.getItem(contextPosition);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, contextPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && isPhoneAvailable()) {
                contextMenu.add(1, contextPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                contextMenu.add(2, contextPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                contextMenu.add(3, contextPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                contextMenu.add(4, contextPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Looks the seek bar up again on each call, because onStop drops the cached one. The bar is
     * enabled and filled only when the service is playing this playlist; otherwise every control
     * resets to an idle no_track state.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title is written only when the title view has not been looked up
                // yet or it shows no_track, so an error message set by a broadcast is not
                // overwritten.
                if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                String timeText;
                // Positions and durations are in milliseconds; -1 from the service becomes 0:00
                // and progress 0.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeText = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                int totalPosition = audioService.getDuration();
                timeText = totalPosition != -1 ? TimeFormatter.format(totalPosition) : "0:00";
                setTotalTime(timeText);

                // Starts the one-second progress poll, which keeps reposting itself while playback
                // continues.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // A service that is not yet prepared has no duration, so only the progress is
                // reset.
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while this playlist is the service's; programmatic
            // setProgress calls pass fromUser false and are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinkTimer();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch(view.getId()) {
            case R.id.play:
                // Play hands the service this playlist, resets its error count, then starts it at
                // the local current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev879000.app1042425.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev879000.app1042425.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the rows are redrawn, with
                // nothing played.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // The toggle reads the saved mode, not the playlist's, so it stays consistent with
                // the icon drawn from the same preference.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the row position set in onContextMenuCreate; -1 means the entry came
        // from elsewhere and goes to the superclass.
        int contextPosition = menuItem.getItemId();
        if (contextPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextPosition);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // showDialog(3) shows the progress dialog, and its onPrepareDialog starts
                        // the fetch for gettingTrackInfo.
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (showRingtoneMenu) {
                    // Each ringtone type first needs write-settings access on API 23 and above;
                    // setWithWritePermission sends the user to system settings and
                    // onActivityResult continues from there.
                    if (canWriteSettings()) {
                        setWithPermission(1, contextPosition);
                    } else {
                        setWithWritePermission(1, contextPosition);
                    }
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setWithPermission(2, contextPosition);
                    } else {
                        setWithWritePermission(2, contextPosition);
                    }
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setWithPermission(3, contextPosition);
                    } else {
                        setWithWritePermission(3, contextPosition);
                    }
                }
                break;
            case 4:
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextPosition);
                        if (audioItem != null) {
                            // The share text is built from the chosen row's item rather than from
                            // what the service is playing.
                            String shareText = nowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem fileItem = playlist.getItem(contextPosition);
                    if (fileItem != null && fileItem.isDownloadable() && !fileItem.type.isLiveStream()) {
                        // Queues a download that plays the track when it finishes. The play intent
                        // names the row, playlist id and manager prefix, plus a pending load
                        // intent so the service can reload the saved playlist. Each pending intent
                        // gets its own code from RequestCodes.next, so the two do not resolve to
                        // the same PendingIntent.
                        int autoPlayCode = RequestCodes.next();
                        Playlist savedPlaylist = playlist;
                        String title = fileItem.title;
                        Intent autoPlayIntent = new Intent("com.mivorio.dev879000.app1042425.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev879000.app1042425.extra.TRACK_INDEX", contextPosition);
                        autoPlayIntent.putExtra("com.mivorio.dev879000.app1042425.extra.PLAYER_TYPE", 0);
                        if (savedPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev879000.app1042425.extra.PLAYLIST_ID", savedPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev879000.app1042425.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio601718_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev879000.app1042425.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio601718_PlaylistManager.createLoadIntent(this, "Audio601718_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev879000.app1042425.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadPlaylistIntent,
                                        0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                autoPlayCode,
                                autoPlayIntent,
                                0);
                        if (autoPlayPendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // same request is sent to it as a DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.startDownload(fileItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev879000.app1042425.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev879000.app1042425.extra.FROM_URI", fileItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev879000.app1042425.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev879000.app1042425.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem fileItem = playlist.getItem(contextPosition);
                    if (fileItem != null && fileItem.isDownloadable() && !fileItem.type.isLiveStream()) {
                        // Plain download without auto-play, again either directly or through a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.download(fileItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev879000.app1042425.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev879000.app1042425.extra.FROM_URI", fileItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev879000.app1042425.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && cacheService != null) {
                    AudioItem fileItem = playlist.getItem(contextPosition);
                    if (fileItem != null) {
                        cacheService.cancelDownload(fileItem.uri);
                    }
                }
                break;
            case 16:
                // Pause and stop act only when the chosen row is the current track of the
                // service's playlist, so a menu on any other row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition)) {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition)) {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 14:
            // Both groups simply play the chosen row.
            case 15:
                playTrack(contextPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 19:
                if (playlist != null) {
                    AudioItem fileItem = playlist.getItem(contextPosition);
                    if (fileItem != null) {
                        // Deletes the cached file, directly when bound or through a DELETE intent
                        // otherwise.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(fileItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev879000.app1042425.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev879000.app1042425.extra.FROM_URI", fileItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 18:
                // Rewinds a track. For the row the service is playing it seeks to 0 and zeroes the
                // stored progress; for any other row it only zeroes the stored progress in the
                // cache. The list is redrawn only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextPosition)) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(contextPosition), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(contextPosition), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Applies the playlist manager's answers: a loaded or expanded playlist replaces the local
     * one, a missing one triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev879000.app1042425.Audio601718.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the local playlist is replaced, so it says whether the service
                // held no playlist or the previous local one.
                boolean servicePlayingMyPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio601718_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved modes override whatever the loaded file carried, so preferences
                    // win over the stored playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    setShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();
                    if (servicePlayingMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // Controls are refreshed after the handover, and a paused service blinks as it
                    // does on connection.
                    refreshPlayerControls();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev879000.app1042425.Audio601718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev879000.app1042425.Audio601718.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that the manager already saved the expanded list
                // and the refresh spinner started by expandPlaylist is hidden here.
                boolean servicePlayingMyPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio601718_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    setShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (servicePlayingMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev879000.app1042425.Audio601718.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev879000.app1042425.Audio601718.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant, or valueOf throws. Only an
                // expansion error ends the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        hideRefreshProgress();
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track state with the files on disk and with what the
     * player is doing, off the UI thread, and reports whether anything changed. It reads the
     * owning activity's fields through the activity reference set by startCacheSync.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio601718 activity;

        PlaylistCacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioItem item;
            int index;
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // shouldCacheNow decides whether cached files may be kept; shouldCacheEnqueued
                // decides whether queued downloads may start.
                boolean shouldCacheNow = ConnectionState.isCacheAvailable();
                boolean shouldCacheEnqueued = ConnectionState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is active, current is compared against a placeholder
                    // item, so no row here can claim to be playing.
                    AudioItem currentItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    index = 0;
                    while (index < size) {
                        if (isCancelled())
                            break;
                        item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            // A track recorded as downloaded but not yet marked cached is
                            // confirmed when the cache is usable and its file exists, and reset to
                            // NONE otherwise. A track already marked cached is unmarked when its
                            // file or the cache is gone.
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (!cacheItem.isCached) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean canKeep = shouldCacheNow && activity.cachedFileExists(cacheItem.fileName);
                                        if (canKeep) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    boolean canKeep = shouldCacheNow && activity.cachedFileExists(cacheItem.fileName);
                                    if (!canKeep) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                // This uses the state read at the start of the item, before the
                                // updates above. Queued items start downloading when downloads are
                                // allowed. Streaming or playing marks on rows that are not the
                                // live current track become STOPPED.
                                CacheItem.CacheState currentState = cacheItem.state;
                                if (shouldCacheEnqueued && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (currentState == CacheItem.CacheState.STREAMING || currentState == CacheItem.CacheState.PLAYING) {
                                    if (!activePlaylist || !isCurrent) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Outside the downloaded check, so the live track is marked STREAMING,
                            // PLAYING or PAUSED even when it was never cached.
                            if (activePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        index++;
                    }
                } else {
                    // Without a playback service only the downloaded and cached reconcile runs; no
                    // play states are changed.
                    int size = activity.playlist.size();
                    index = 0;
                    while (index < size) {
                        if (isCancelled())
                            break;
                        item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (!cacheItem.isCached) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean canKeep = shouldCacheNow && activity.cachedFileExists(cacheItem.fileName);
                                        if (canKeep) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    boolean canKeep = shouldCacheNow && activity.cachedFileExists(cacheItem.fileName);
                                    if (!canKeep) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        index++;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changedObject) {
            // The list is redrawn only for a completed run that changed something.
            Boolean changed = (Boolean) changedObject;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio601718_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by setWithWritePermission. If the grant
     * was given and a request is pending, it continues into the storage permission step; otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio601718_activity_title);

        // The controls layout is inflated into the stub on creation. If inflation yields nothing,
        // the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of replacing
            // it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler; its reference is used below and elsewhere without
        // a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Track info state is restored from the bundle; a pending gettingTrackInfo also counts as
        // restoring, which changes the load age below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // While the manager is already loading or expanding, no new request is made; its broadcast
        // fills the list once the screen starts listening.
        if (!Audio601718_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio601718_track_types, R.array
                    .Audio601718_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The cached playlist file may be up to one day old: 1000 * 60 * 60 * 24 =
                // 86,400,000 ms. While track info is shown or being restored, age 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 1000 * 60 * 60 * 24 : 0);
            } else {
                // A list that is not expandable is built straight from the resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio601718/playlist_1042425_879000_601718";
                expander = expander.fromResources(this,
                        R.array.Audio601718_track_files,
                        R.array.Audio601718_track_titles,
                        R.array.Audio601718_track_descriptions,
                        R.array.Audio601718_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag and refresh action are worked out; after
            // rotation the restored values are kept. An expansion already running shows the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio601718_track_types,
                        R.array.Audio601718_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio601718_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects colours from the toolbar theme until onToolbarSwatchReady supplies an accent.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogCode) {
        switch (dialogCode) {
            // Dialog 2 shows track info; both OK and cancel clear showingTrackInfo so it is not
            // saved and reopened after rotation.
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            // Dialog 3 is the indeterminate progress shown while info loads. Cancelling it stops
            // the running task and removes the dialog so the next request builds a fresh one.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogCode);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is pinned to the toolbar with its icon. The refresh item is kept only
        // when needRefreshAction is set, and a spinner requested before the menu existed is
        // started now.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled and the service reference dropped before the activity
        // goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch(menuItem.getItemId()) {
            // Scrolls to the current track, or shows a toast when the playlist has no valid
            // current index.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                    recyclerView.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                String shareText = "";
                // With a prepared service the text comes from what it is playing, skipping a
                // no_track title, with a shareable uri appended. Otherwise it comes from the
                // playlist's current item. If both give nothing the app name is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = nowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                // After the mode is applied, handled stays false so the superclass also sees these
                // items.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items apply only with a playlist; without one they are passed to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position whenever the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogCode, Dialog dialog) {
        super.onPrepareDialog(dialogCode, dialog);
        // Fills dialog 2 from the info fields; sections with empty values are hidden along with
        // their headings and divider lines. A missing title shows track_has_no_title.
        if (dialogCode == 2) {
            if (!showingTrackInfo || infoView == null)
                return;
            TextView title = (TextView) infoView.findViewById(R.id.title_text);
            if (title != null) {
                title.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                        : getString(R.string.track_has_no_title));
            }
            View artistHeading = infoView.findViewById(R.id.artist_heading);
            View artistLine = infoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);

            if (infoArtist != null && infoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(infoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = infoView.findViewById(R.id.album_heading);
            View albumLine = infoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
            if (infoAlbum != null && infoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(infoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = infoView.findViewById(R.id.year_heading);
            View yearLine = infoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
            if (infoYear != null && infoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(infoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(infoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = infoView.findViewById(R.id.description_heading);
            View descriptionLine = infoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
            if (infoDescription != null && infoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(infoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the saved scroll offset is applied after the description text
                        // has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (dialogCode == 3) {
            // Dialog 3 starts the fetch for gettingTrackInfo. Live streams use the stream metadata
            // task, assets are read from the app's assets, and anything else uses the remote task.
            // Each path ends in showTrackInfo or removal of the dialog.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Stream info is fetched over the network with a Shoutcast request. For a uri
                    // equal to lastBadUri, an empty info is shown right away instead.
                    if (isNewUri(audioItem.uri)) {
                        gettingTrackInfo = audioItem;
                        InfoLoadTask.InfoLoadListener listener = new InfoLoadTask.InfoLoadListener() {
                            @Override
                            public void preExecute() {
                            }

                            @Override
                            public void onResult(final TrackInfo trackInfo) {
                                // An empty answer records the uri, so the next request for it
                                // skips the network.
                                if (trackInfo == TrackInfo.empty())
                                    lastBadUri = audioItem.uri;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(audioItem, trackInfo);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void postExecute() {
                            }

                            @Override
                            public void onCancelled() {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, TrackInfo.empty());
                    }
                } else {
                    gettingTrackInfo = audioItem;
                    InfoLoadTask.InfoLoadListener listener = new InfoLoadTask.InfoLoadListener() {
                        @Override
                        public void preExecute() {
                        }

                        @Override
                        public void onResult(final TrackInfo trackInfo) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, trackInfo);
                                    }
                                });
                            }
                        }

                        @Override
                        public void postExecute() {
                        }

                        @Override
                        public void onCancelled() {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };
                    // The asset path is the playlist folder plus the item uri. For example, folder
                    // music and uri a.mp3 give music/a.mp3; an empty or null folder uses the uri
                    // alone. If the asset cannot be opened, the fetch state is cleared and the
                    // progress dialog removed.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist.folder;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                                return;
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the shuffle and repeat submenu entries that match the saved modes each time the
        // menu is shown; an unknown repeat mode ticks Off.
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu submenu = mode.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                MenuItem modeItem = savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? submenu.findItem(R.id.shuffle_mode_off)
                        : submenu.findItem(R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            SubMenu submenu = mode.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                MenuItem modeItem;
                switch (savedRepeatMode) {
                    case OFF:
                        modeItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        modeItem = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        modeItem = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        modeItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setWithPermission, and a grant finishes the matching
        // sound type for pendingIndex. The pending request is cleared afterwards whatever the
        // result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable playlist is refreshed: EXPANDED leads to a new
        // expansion, and SAVED to a load accepting a file up to one day old.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio601718_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The dialog's scroll offset is read from the live view so the restored dialog opens at
        // the same place.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                infoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the service binds and receivers that onStop undoes. The playback service is bound
        // only when neither bound nor binding. The cache service is bound on every start, matching
        // the unconditional unbind in onStop.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev879000.app1042425.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev879000.app1042425.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev879000.app1042425.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field so the next start registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev879000.app1042425.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev879000.app1042425.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev879000.app1042425.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev879000.app1042425.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev879000.app1042425.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev879000.app1042425.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev879000.app1042425.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev879000.app1042425.Audio601718.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev879000.app1042425.Audio601718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev879000.app1042425.Audio601718.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev879000.app1042425.Audio601718.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev879000.app1042425.Audio601718.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls reflect the service immediately if it is already bound; otherwise the
        // connection callback refreshes them.
        refreshPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is busy saving or expanding.
        if (playlistExpandable) {
            if (!Audio601718_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds before dropping the receivers so no service callback reaches this screen after
        // it stops. The view caches are dropped and the spinner hidden.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;
        cacheService = null;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        // -1 means no swatch; the controls background changes only for a real colour, but the
        // accent is applied either way.
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A colour of -1 takes the active colour from the toolbar theme's primary; any other value is
     * used as given. The inactive colour is derived from the active one through the same theme, or
     * equals it when there is no toolbar theme. Transport buttons and times get the active tint,
     * and shuffle and repeat start with the inactive tint.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the base activity's content view hook.
        setContentView(R.layout.audio_main);
    }
}
