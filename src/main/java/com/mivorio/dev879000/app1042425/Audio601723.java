/*
 * Shows one screen's audio playlist as a RecyclerView above a player bar (play/pause/prev/next,
 * seek bar, elapsed and total time, shuffle and repeat indicators) and plays it through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of tracks. The playlist
 * is either built at once from resource arrays or loaded or expanded by the playlist manager
 * service, which answers with local broadcasts handled by PlaylistManagerReceiver; each new
 * playlist is then reconciled with the one the audio service holds. Services are bound and
 * receivers registered in onStart and released in onStop, so the service fields can be null
 * between those points and most code checks them first. A track's context menu opens a track info
 * dialog filled by background tasks, sets the track as ringtone, notification or alarm sound after
 * permission checks, or shares it. Shuffle and repeat modes are kept in shared preferences, and
 * every toggle writes them back.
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
import android.text.format.DateUtils;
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

/**
 * Handles clicks on the player bar itself and receives the adapter's row taps and row context menu
 * requests; refreshList creates the PlaylistAdapter with this activity passed as both listeners.
 */
public class Audio601723 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnContextMenuCreateListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentActivityChecker PARENT_CHECKER = new MivorioActivity.ParentActivityChecker();
	// Array an Tracks
	private Playlist playlist;
	/**
	 * -1 means not looked up yet; onCreate fills it from AppInfo, and share text falls back to the
	 * app name found with it when no track text is available.
	 */
	int appNameResId = -1;
	// Anzeigetext
	private String statusText;
	// Art der angefragten Berechtigung
	private int pendingPermissionType = -1;
	// Array pos des Eintrags
	private int pendingPermissionTrack = -1;
	
	/**
	 * Track whose info dialog is being prepared. It is saved under "GettingTrackInfo" in
	 * onSaveInstanceState, so after recreation onCreate sees it and forces a fresh playlist load;
	 * it is cleared once a result is shown or the task is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running info lookup task, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	InfoLoadTask pendingTask;
	
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * True while the track info dialog (id 2) is shown; set just before showDialog(2) and cleared
	 * by its OK button or cancel, and it survives recreation through the instance state.
	 */
	boolean showingTrackInfo;
	/**
	 * Stream URI whose Shoutcast lookup came back as TrackInfo.empty(); isNewUri compares against
	 * it so that stream is not queried again. It is volatile so a write made from the info task's
	 * callback is visible to other threads.
	 */
	volatile String lastBadUri;
	
	// Track Info
	String trackInfoDescription;
	/**
	 * The trackInfo strings are the content of dialog 2: they are set before showDialog(2), read
	 * in onPrepareDialog where null or empty hides that section, and written to and read from the
	 * instance state bundle.
	 */
	String trackInfoYear;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoShoutcast;
	/**
	 * Root view of the info dialog, inflated once in onCreateDialog; onPrepareDialog and
	 * onSaveInstanceState look up its children, so it stays null until dialog 2 has been created.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
	 * reapplied after layout; each newly fetched info resets it to 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	
	/**
	 * One Toast is reused so quickly repeated mode toggles replace the shown text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;
	
	/**
	 * Background colour for the music controls, set from the toolbar swatch when one is available.
	 */
	private int toolbarColor;
	/**
	 * Both start at 0xDFFFFFFF until applyToolbarTheme runs. primaryColor tints the transport
	 * buttons and time texts and marks an active shuffle or repeat mode; accentColor is the tint
	 * of an inactive indicator.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Set to null when the cache service disconnects.
	 */
	private CacheStatusTask cacheStatusTask;
	// Player
	private SeekBar seekBar;
	/**
	 * View references are looked up lazily with findViewById and cached; trackTitleView and
	 * seekBar are reset to null in onStop (and trackTitleView in playTrack) so the next use looks
	 * them up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	// Menu Item
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested while refreshMenuItem did not exist yet;
	 * onCreateOptionsMenu then shows it. Saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps the refresh item; only set true when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	// Musik Service
	private AudioService audioService;
	/**
	 * Bound is set only in onServiceConnected; binding is set as soon as bindService is called, so
	 * onStart does not issue a second bind while the first is in flight. onStop clears both after
	 * unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	// Gecachte Dateien Service
	private AudioCacheService audioCacheService;
	/**
	 * Set on connect, cleared on disconnect and in onStop together with audioCacheService.
	 */
	private boolean cacheBound;
	// Playlist Manager
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when the track list comes from the playlist manager (load or expand into a saved JSON
	 * file) rather than being built inline; it decides whether onStop saves the playlist and
	 * whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	// Receiver Service und lokal
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	// Optionen festlegen und setzen
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * At most one cache sync runs; startCacheSync cancels the previous task before starting a new
	 * one, and onStop cancels it.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Request to start playing track 0 once both playlist and service exist; consumed and reset by
	 * whichever of the service connection or refreshList sees both first.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; it takes priority
	 * over autoPlayPending and is reset to -1 after being consumed.
	 */
	private int autoPlayTrack = -1;
	private boolean blinkOn = false;
	private boolean retainingInstance;
	/**
	 * Created with the activity, so it posts to the main thread's looper; info task callbacks use
	 * it to change dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();
	// Display Rotation beim Start
	private int displayRotation = -1;
	
	// Track Liste
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * On connect the screen shows the service state, and then the two playlists are reconciled and
	 * any pending autoplay is started.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is expected to be a ServiceBinder; the service is taken from its
			// serviceRef, and the later checks treat a null result as not available.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			audioServiceBound = true;
			// Controls are updated before the playlist reconciliation, so the seek bar and title
			// reflect what the service is doing right now.
			updateControls();
			// A service paused on this screen's playlist starts the blinking time display, the
			// same as a Paused state broadcast would.
			if(audioService!=null&&isServicePlayingPlaylist()&&audioService.getState()==AudioService.PlayerState.Paused)
			{
				if(blinkHandler!=null)
					blinkHandler.start();
			}
			// Reconciliation: when the service already holds a non-empty playlist equal to ours,
			// this screen adopts the service's instance so its current index and state are kept;
			// when the service has none or an empty one, ours is handed over. A service busy with
			// a different non-empty playlist is left alone.
			if(playlist!=null&&audioService!=null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist!=null&&servicePlaylist.size()!=0)
				{
					if(playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter!=null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// Each time a playlist is handed to the service, its error count and
					// resume-pending flag are reset, as in playTrack and the other hand-over
					// points.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResumePending(false);
				}
				// An explicit track from the launch intent wins over the generic pending request;
				// both are cleared so the autoplay happens only once.
				if(autoPlayTrack>=0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are redrawn from the stored preferences, which are the source of truth
			// for both modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy, so
			// null checks alone do not prove the service is connected.
			audioServiceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Once connected, the cache service is told which data files to use and checks them
			// before a sync of this playlist's cache states is started.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("Audio601723_cache.dat");
			audioCacheService.checkCached("audio_cache.dat");
			startCacheSync();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clearing cacheBound here lets the next onStart bind again.
			cacheBound = false;
			cacheStatusTask = null;
		}
	};
	
	// Blinkende Zeitanzeige bei Pause
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each timer tick flips the time label between visible and invisible, so it blinks
			// while playback is paused; stopBlink stops the timer and leaves it visible.
			if(currentTimeView!=null)
			{
				if(blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	// Fortschritt jede Sekunde aktualisieren
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs every 1000 ms only while the service reports playing: it reposts itself at the
			// end, so a pause or stop ends the loop and updateControls starts it again.
			if(audioService!=null)
			{
				if(seekBar!=null)
				{
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the bar gets -1 and the label
					// reads "0:00" instead of a formatted time.
					if(currentPosition!=-1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	private String describeItem(AudioItem item)
	{
		// Builds the share text for a track. Example: title "Song", artist "A", no album, year
		// "1999" gives "Song (A, 1999)", followed by a space and the URI when the item has a
		// shareable URI. With no title only the URI is used, and a null item yields an empty
		// argument.
		StringBuilder title = new StringBuilder();
		if(item!=null)
		{
			if(item.title!=null&&item.title.length()>0)
			{
				boolean hasArtist = item.artist!=null&&item.artist.length()>0;
				boolean hasAlbum = item.album!=null&&item.album.length()>0;
				boolean hasYear = item.year!=null&&item.year.length()>0;
				// The bracket is added only when at least one of artist, album and year is
				// non-empty; the parts are joined with ", " in that fixed order.
				if(hasArtist||hasAlbum||hasYear)
				{
					title.append(item.title).append(" (");
					if(hasArtist)
					{
						title.append(item.artist);
						if(hasAlbum)
							title.append(", ").append(item.album);
						if(hasYear)
							title.append(", ").append(item.year);
					}
					else if(hasAlbum)
					{
						title.append(item.album);
						if(hasYear)
							title.append(", ").append(item.year);
					}
					else if(hasYear)
						title.append(item.year);
					title.append(")");
				}
				else
					title.append(item.title);
				if(item.hasShareableUri())
				{
					if(title.length()>0)
						title.append(" ");
					title.append(item.uri);
				}
			}
			else if(item.uri!=null&&item.uri.length()>0)
				title.append(item.uri);
		}
		// The result is always wrapped in the listening_to format string.
		return getString(R.string.listening_to, title.toString());
	}
	
	// Hole Rechte Ringtone setzen zu speichern auf SD
	private void requestRingtonePermission(int type, int track)
	{
		// The pending type (1 ringtone, 2 notification, 3 alarm) and track are stored first,
		// because the storage permission answer arrives later in onRequestPermissionsResult, which
		// reads pendingPermissionTrack.
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		// Writing the sound file needs external storage write access; without it the request is
		// made and setRingtone runs only from the permission callback.
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")!=PackageManager.PERMISSION_GRANTED)
		{
			// When Android says a rationale should be shown, a confirm dialog explains the request
			// first, and only OK asks the system.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							{
								// The pending type doubles as the permission request code, so
								// onRequestPermissionsResult's cases 1, 2 and 3 map back to the
								// sound type.
								ActivityCompat.requestPermissions(Audio601723.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
							}
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
							{
								// Declining or dismissing clears the pending request so a later
								// permission result cannot act on a stale track.
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
							break;
							
						default:
							{
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
		}
		else
		{
			// Permission already held: the type is mapped straight to the RingtoneManager constant
			// and the sound is set now.
			switch(type)
			{
			case 1:
				setRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
			}
			// After a direct set the pending state is cleared, keeping the rule that -1 means
			// nothing is waiting.
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}
	
	// Lade Playlist um Liste anzuzeigen
	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the playlist manager service to load the saved JSON playlist if it is no older than
		// maxAgeMillis (0 forces a fresh load). The answer comes back as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.action.LOAD", null, this, Audio601723_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME", "Audio601723_playlist.json");
		intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		// Pending state is cleared before posting, so an instance save from now on no longer
		// reopens the lookup.
		pendingTask = null;
		pendingItem = null;
		if(handler!=null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Removing dialog 3 (the progress dialog) instead of dismissing it makes
					// onCreateDialog build a fresh one, and so onPrepareDialog runs a new lookup
					// next time.
					removeDialog(3);
					String shoutcastText;
					// TrackInfo.empty() is compared by reference as the "nothing found" marker.
					if(info!=null&&info!=TrackInfo.empty())
					{
						String newLine = System.getProperty("line.separator");
						// A non-empty stream title is added under the track title after a blank
						// line, for example "Radio" plus "Now: X" gives "Radio", an empty line,
						// then "Now: X".
						if(info.getStreamTitle().length()>0)
							trackInfoTitle = item.title+newLine+newLine+info.getStreamTitle();
						else
							trackInfoTitle = item.title;
						// The Shoutcast section has one line each for online or offline status
						// (online when streamStatus is non-zero), current and unique listeners,
						// peak listeners, maximum listeners and bitrate.
						shoutcastText = getString(info.streamStatus!=0?R.string.metadata_status_online:R.string.metadata_status_offline)+newLine+getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)+newLine+getString(R.string.metadata_peak_listeners, info.peakListeners)+newLine+getString(R.string.metadata_max_listeners, info.maxListeners)+newLine+getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;
					// Stream info has no artist, album or year, so those are emptied and their
					// dialog sections hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUri(item.uri);
				}
			});}
	
	// Toolbar Symbole Shuffle
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// SHUFFLE is tinted with primaryColor to show it is active, SEQUENTIAL with accentColor;
		// any other value resets the icon and uses the accent tint.
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator!=null)
		{
			int color = accentColor;
			switch(shuffleMode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText)
	{
		// The mode is applied to this screen's playlist and to the service's playlist; choosing
		// SHUFFLE reshuffles the local list.
		if(playlist!=null)
		{
			playlist.shuffleMode = newMode;
			if(newMode==Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService!=null?audioService.getPlaylist():null;
		if(servicePlaylist!=null)
		{
			servicePlaylist.shuffleMode = newMode;
			// The service playlist is reshuffled only when hasSameShuffle says its order does not
			// already match ours, or when there is no local playlist.
			if(newMode==Playlist.ShuffleMode.SHUFFLE&&(playlist==null||!servicePlaylist.hasSameShuffle(playlist)))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(newMode);
		// The mode is stored under "PLAYLIST_MODE", which getShuffleMode reads; commit writes
		// synchronously, so the next read sees the value.
		SharedPreferences prefs = getPrefs();
		if(prefs!=null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor!=null)
			{
				prefsEditor.putString("PLAYLIST_MODE", newMode.name());
				prefsEditor.commit();
			}
		}
		if(toastText!=null&&toastText.length()>0)
			showToast(toastText);
	}
	
	// Toolbar Symbole Wiederholen
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// OFF shows the plain repeat icon in the accent tint, ONE_TRACK the repeat-one icon and
		// ALL_TRACKS the plain icon, both in primaryColor; any other value resets to the plain
		// icon with the accent tint.
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator!=null)
		{
			int color = accentColor;
			switch(repeatMode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			// The colorPrimary filter set here is replaced by the primaryColor filter applied
			// after the switch.
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
				repeatIndicator.setColorFilter(color);
				color = primaryColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastText)
	{
		if(audioService!=null)
			audioService.setRepeatMode(newMode);
		if(playlist!=null)
			playlist.repeatMode = newMode;
		updateRepeatIndicator(newMode);
		SharedPreferences prefs = getPrefs();
		if(prefs!=null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor!=null)
			{
				prefsEditor.putString("REPEAT_MODE", newMode.name());
				prefsEditor.commit();
			}
		}
		if(toastText!=null&&toastText.length()>0)
			showToast(toastText);
	}
	
	// Dialog anzeigen um sofort abzufragen
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener, which tells them apart by the which argument; the
		// cancel listener covers back presses and outside taps.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	// Button play indicator
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only while playing and the service is on this screen's playlist;
		// otherwise play is shown, so exactly one of the two is visible.
		boolean showPause = playing&&isServicePlayingPlaylist();
		if(playButton==null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton!=null)
		{
			if(showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton==null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton!=null)
		{
			if(showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private boolean isNewUri(String url)
	{
		// False for null and for the URI that last returned no stream info.
		return url!=null&&!url.equals(lastBadUri);
	}
	
	// Genehmigung Setting ändern anfragen
	private void requestWriteSettingsPermission(int type, int track)
	{
		// Used on API 23 and later when the app may not change system settings. OK opens the
		// system's write-settings screen for this package with request code 50, and
		// onActivityResult continues with requestRingtonePermission if access was granted.
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
					break;
					
				case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev879000.app1042425"));
						startActivityForResult(intent, 50);
					}
					break;
					
				default:
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}
	
	// Playlist dem Service übergeben und aktuelle Position übernehmen
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands a newly loaded playlist to the service while carrying over the service's playback
		// position. When the service has no playlist it simply receives the new one.
		if(audioService!=null&&newPlaylist!=null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist!=null)
			{
				Playlist.ensureInitialized();
				// If the service's playlist does not match the one shown so far, it must at least
				// be the same list as the new one; otherwise the service keeps its own playlist
				// and nothing is handed over.
				if(!servicePlaylist.matches(playlist))
				{
					if(!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The service's index is trusted only when it points at the service's current
					// item; otherwise the current item is looked up in the new playlist, first as
					// an item and then by URI. Example: service on index 4 playing "b.mp3", new
					// list holds it at 2, so index 2 is used.
					int servicePosition = servicePlaylist.getCurrentIndex();
					if(servicePosition==-1||!AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem()))
					{
						AudioItem servicePlaylistItem = audioService.getCurrentItem();
						if(servicePlaylistItem!=null)
						{
							servicePosition = newPlaylist.indexOf(servicePlaylistItem);
							if(servicePosition==-1)
								servicePosition = newPlaylist.indexOfUri(servicePlaylistItem.uri);
						}
						else
							servicePosition = -1;
					}
					// An index the lookup could not find (-1) or that is out of range leaves the
					// new playlist's own current index unchanged.
					if(newPlaylist.isValidIndex(servicePosition))
						newPlaylist.setCurrentIndex(servicePosition);
				}
				// The new playlist takes over the service's player state so list rows show the
				// correct play or pause status.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}
	
	// Toast
	private void showToast(String toastText)
	{
		if(toastText!=null&&toastText.length()>0)
		{
			// The toast is created once with empty text and then reused by replacing its text.
			if(toast==null)
				toast = Toast.makeText(Audio601723.this, "", Toast.LENGTH_SHORT);
			if(toast!=null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}
	
	// Theme für Toolbar
	private void applyToolbarTheme(int color)
	{
		// -1 means no colour was supplied: the primary colour is then read from the toolbar_theme
		// attribute's theme, and if that attribute is missing primaryColor keeps its earlier
		// value.
		if(color==-1)
		{
			int themeId = ThemeUtils.getAttributeResourceId(Audio601723.this, R.attr.toolbar_theme);
			if(themeId!=0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				primaryColor = color;
			}
		}
		else
			primaryColor = color;
		// The accent defaults to the primary colour and becomes its inactive variant when a
		// toolbar theme exists.
		accentColor = primaryColor;
		int themeId = ThemeUtils.getAttributeResourceId(Audio601723.this, R.attr.toolbar_theme);
		if(themeId!=0)
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView!=null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView!=null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView!=null)
			textView.setTextColor(primaryColor);
		textView = (TextView)findViewById(R.id.time_current);
		if(textView!=null)
			textView.setTextColor(primaryColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if(imageView!=null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if(imageView!=null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView!=null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView!=null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if(textView!=null)
			textView.setTextColor(primaryColor);
	}
	
	// Set Ringtone auf Gerät
	private void setRingtone(int trackNum, int ringtoneType)
	{
		// The checks run in order: external storage mounted, playlist present, index valid, not a
		// live stream, and, for a ringtone only, a device with telephony; each failure shows its
		// own long toast.
		String storageState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(storageState))
		{
			if(playlist!=null)
			{
				AudioItem item = null;
				if(playlist.isValidIndex(trackNum))
					item = playlist.getItem(trackNum);
				if(item!=null)
				{
					if(item.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else if(!canSetRingtone()&&ringtoneType==RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						// The actual work is done by SetRingtoneService, which gets the item, the
						// playlist folder and the RingtoneManager type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev879000.app1042425.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev879000.app1042425.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev879000.app1042425.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}
	
	private void setTotalTime(String totalTime)
	{
		if(totalTimeView==null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView!=null)
			totalTimeView.setText(totalTime);
	}
	
	// Play Stream
	private void playTrack(int track)
	{
		// The local current index is set even when nothing else can happen, so the list highlights
		// the chosen track.
		if(playlist!=null)
			playlist.setCurrentIndex(track);
		// The item comes from the adapter, which exists only after refreshList has run; before
		// that, and without a service, nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter!=null?adapter.getItem(track):null;
		if(item!=null&&audioService!=null)
		{
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setResumePending(false);
			// The play command goes through startService so playback keeps running after the
			// activity unbinds; TRACK_INDEX tells the service which entry to start.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev879000.app1042425.extra.TRACK_INDEX", track);
			startService(intent);
			// Clearing the cached view makes the next setTrackTitle look the title view up again.
			trackTitleView = null;
			// If the service is not bound yet, it is bound with the same intent and
			// onServiceConnected then refreshes the controls; otherwise they are refreshed now.
			if(!audioServiceBound)
			{
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
				updateControls();
		}
	}
	
	// Aktuelle Zeit
	private void setCurrentTime(String currentTime)
	{
		if(currentTimeView==null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView!=null)
			currentTimeView.setText(currentTime);
	}
	
	private static String analyticsEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase()+"_event";
	}
	
	// Set Ringtone Auswahl
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch(ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types are accepted; any other value throws
			// IllegalArgumentException, so callers must map their own codes first.
			throw new IllegalArgumentException("Invalid type: "+ringtoneType);
		}
		return getString(resId);
	}
	
	// Text in Status bar
	private void setTrackTitle(String trackTitle)
	{
		// The text is also kept in statusText, which is saved across recreation and compared
		// against the no_track string elsewhere.
		statusText = trackTitle;
		if(trackTitleView==null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView!=null)
			trackTitleView.setText(trackTitle);
	}
	
	private void expandPlaylist()
	{
		// Starts a full rebuild of the playlist from the resource arrays, to be saved to the JSON
		// file afterwards; the manager replies with PLAYLIST_EXPANDED or ERROR, and the refresh
		// spinner stays until then.
		Intent intent = new Intent("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio601723_PlaylistManager.class);
		// The descriptor carries the path, source, current modes and owner class name, and is
		// handed to the manager through its static setCurrentPlaylist before the service is
		// started.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio601723/playlist_1042425_879000_601723";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio601723_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILES_RES_ID", R.array.Audio601723_track_files);
		intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio601723_track_titles);
		intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio601723_track_descriptions);
		intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio601723_track_types);
		intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME", "Audio601723_playlist.json");
		// Saving after expansion means the next loadPlaylist can use the file instead of expanding
		// again.
		intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshing();
	}
	
	private void startCacheSync()
	{
		// Both the playlist and the bound cache service are required; a running sync is cancelled
		// first so only one task updates the cache states.
		if(playlist!=null&&audioCacheService!=null)
		{
			if(syncTask!=null)
				syncTask.cancel(true);
			syncTask = new CacheSyncTask();
			syncTask.activity = this;
			syncTask.execute();
		}
	}
	
	// Track Refresh
	private void refreshList()
	{
		// Cache states are resynced every time the list content changes.
		startCacheSync();
		if(recyclerView==null)
			return;
		// The first call creates the adapter with this screen as track and context menu listener;
		// later calls only swap the playlist in.
		if(recyclerView.getAdapter()==null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio601723));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter!=null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences!=null)
		{
			// The scroll position comes from the activity's own preferences ("listIndex"), written
			// by savePlaybackState, which is a different file from getPrefs.
			int listIndex = preferences.getInt("listIndex", 0);
			if(layoutManager!=null)
				layoutManager.scrollToPosition(listIndex);
		}
		if(playlist!=null&&audioService!=null)
		{
			// Autoplay starts only when the service is stopped, or paused on a different playlist,
			// since && binds tighter than ||. Example: service paused on this same playlist, so no
			// autoplay and the paused track stays. The request is cleared either way.
			if(autoPlayTrack>=0)
			{
				boolean playlistIsDifferent = !playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped()||audioService.isPaused()&&playlistIsDifferent)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if(autoPlayPending)
			{
				boolean playlistIsDifferent = !playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped()||audioService.isPaused()&&playlistIsDifferent)
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}
	
	private SharedPreferences getPrefs()
	{
		// Shared preference file holding the shuffle and repeat modes; getShuffleMode and
		// getRepeatMode read it and the setters write it.
		return getSharedPreferences("com.mivorio.dev879000.app1042425.AudioActivity", Context.MODE_PRIVATE);
	}
	
	// Playlist Player Modus
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// Defaults to OFF when nothing is stored; valueOf throws for a stored name that is not a
		// RepeatMode constant.
		Playlist.RepeatMode repeatMode = prefs!=null?Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())):null;
		// valueOf never returns null, so this fallback is reached only when getSharedPreferences
		// gave null.
		if(repeatMode==null)
		{
			if(playlist!=null)
				repeatMode = playlist.repeatMode;
			else if(audioService!=null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = prefs!=null?Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())):null;
		if(shuffleMode==null)
		{
			if(playlist!=null)
				shuffleMode = playlist.shuffleMode;
			else if(audioService!=null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	// Listenposition und Player-Status speichern
	private void savePlaybackState()
	{
		// Saves the first fully visible row (0 when none is), and with a playlist also its player
		// state name and current index.
		if(layoutManager!=null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex==RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences!=null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor!=null)
				{
					editor.putInt("listIndex", listIndex);
					if(playlist!=null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	// Playerservice und Liste
	private boolean isServicePlayingPlaylist()
	{
		// Most UI updates are gated on this, so a service playing another screen's playlist does
		// not drive these controls.
		return audioService!=null&&playlist!=null&&playlist.isSameAs(audioService.getPlaylist());
	}
	
	// Genehmigung Setting ändern
	private boolean canWriteSettings()
	{
		// From API 23 changing system sounds needs the write-settings grant; earlier versions
		// always allow it.
		if(Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}
	
	private boolean canSetRingtone()
	{
		// Ringtones are offered only on devices with a phone type; a missing TelephonyManager
		// counts as allowed.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager==null||telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
	}
	
	// Symbol Playlist
	private void showRefreshing()
	{
		// Without a menu item yet, refreshAnimating stays true so onCreateOptionsMenu shows the
		// spinner later; with one, the progress view is set now and the flag is false.
		if(refreshMenuItem!=null)
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		refreshAnimating = refreshMenuItem==null;
	}
	
	// Aktualisierung beendet
	private void hideRefreshing()
	{
		// Restores the plain refresh icon and drops any deferred spinner request.
		if(refreshMenuItem!=null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		refreshAnimating = false;
	}
	
	// Akualisierung
	private void updateControls()
	{
		// The seek bar is looked up again on every call, because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar!=null)
		{
			// Full controls only when the service plays this screen's playlist; otherwise
			// everything is reset to the no-track state.
			if(audioService!=null&&isServicePlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is shown yet or it reads no_track, so a
					// status or error text already on screen is kept.
					if(trackTitleView==null||statusText==null||statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getCurrentPosition();
					String currentTime;
					if(currentPosition!=-1)
					{
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					int playerDuration = audioService.getDuration();
					String playerTime = playerDuration!=-1?TimeFormatter.format(playerDuration):"0:00";
					setTotalTime(playerTime);
					// Starts the one-second progress loop while playback runs.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
					seekBar.setProgress(0);
				// The listener is set again on each update; a user drag seeks only while the
				// service is on this playlist, but the time label follows the thumb in every case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar sbar, int progress, boolean fromUser)
					{
						// fromUser filters out progress changes made by the code itself, so
						// setProgress calls never cause a seek.
						if(fromUser&&audioService!=null)
						{
							if(isServicePlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar sbar)
					{
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar sbar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Reset state: bar disabled at 0, play button shown, both times "0:00", title
				// no_track, blinking stopped and the list redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter!=null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	// Speichere Playlist
	private void savePlaylist()
	{
		// The playlist is passed through the manager's static setCurrentPlaylist before the SAVE
		// intent starts, so the service writes this instance to the JSON file.
		Intent intent = new Intent("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.action.SAVE", null, this, Audio601723_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME", "Audio601723_playlist.json");
		Audio601723_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}
	
	private void stopBlink()
	{
		// Only acts once the time view has been looked up; the label is then forced visible
		// whichever phase the blink was in.
		if(blinkHandler!=null&&currentTimeView!=null)
		{
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	// Track Button geklickt
	@Override
	public void onTrackSelected(int position)
	{
		// Negative positions are ignored, such as a row no longer bound to an adapter position.
		if(position<0)
			return;
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	// Kontextmenü eines Tracks
	@Override
	public void onContextMenuCreate(ContextMenu menu, int position)
	{
		// Each entry uses the action kind as its group id and the track position as its item id;
		// onContextItemSelected reads both back. Groups 1, 2 and 3 match the permission type
		// codes.
		if(playlist!=null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item!=null)
			{
				menu.setHeaderTitle(item.title);
				// The track info entry is only added when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry also requires telephony, matching the check in setRingtone.
			if(ringtoneAllowed&&canSetRingtone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if(notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if(alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if(shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio601723_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Delegates to the shared PARENT_CHECKER with the key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return PARENT_CHECKER.isReachable(this, "material");
	}
	
	// Toolbar Einstellungen und Setzen
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	// Rückkehr aus den Systemeinstellungen
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent intent)
	{
		// Request code 50 is the return from the write-settings screen; if access is now granted,
		// the stored request continues with the storage permission step, otherwise it is
		// discarded.
		switch(requestCode)
		{
			case 50:
				if(canWriteSettings())
				{
					// Both values must still be set; a dialog cancel in between resets them to -1.
					if(pendingPermissionType!=-1 && pendingPermissionTrack!=-1)
						requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}
		// super is called for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	// Player geklickt
	@Override
	public void onClick(View view)
	{
		if(view!=null)
		{
			Intent intent;
			int id = view.getId();
			// Play hands the playlist to the service and plays its current index, or 0 without a
			// playlist, with player type 0.
			if(id==R.id.play)
			{
				if(audioService!=null)
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackNum = playlist!=null?playlist.getCurrentIndex():0;
					intent.putExtra("com.mivorio.dev879000.app1042425.extra.TRACK_INDEX", trackNum);
					intent.putExtra("com.mivorio.dev879000.app1042425.extra.PLAYER_TYPE", 0);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id==R.id.pause)
			{
				if(audioService!=null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id==R.id.stop)
			{
				if(audioService!=null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id==R.id.prev)
			{
				// Prev and next go through the service only while it plays this playlist;
				// otherwise they just move the local current index and redraw the list, without
				// starting playback.
				if(isServicePlayingPlaylist())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist!=null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter!=null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if(id==R.id.next)
			{
				if(isServicePlayingPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist!=null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter!=null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if(id==R.id.indicator_shuffle)
			{
				// The shuffle button flips between SEQUENTIAL and SHUFFLE, with any non-SEQUENTIAL
				// mode counting as on.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				switch(shuffleMode)
				{
				case SEQUENTIAL:
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					break;
				default:
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id==R.id.indicator_repeat)
			{
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, showing a
				// toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The item id is the track position set in onContextMenuCreate; -1 hands the item to the
		// base class.
		int position = item.getItemId();
		if(position!=-1)
		{
			switch(item.getGroupId())
			{
				// Group 6 shows the progress dialog 3; onPrepareDialog then reads pendingItem and
				// starts the matching info lookup.
				case 6:
					if(playlist!=null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if(selectedItem!=null)
						{
							selectedItem.type.isLiveStream();
							pendingItem = selectedItem;
							showDialog(3);
						}
					}
					return true;
				// Groups 1 to 3 first check the write-settings grant and then the storage
				// permission; each of the two steps can pause for user input and resumes through
				// onActivityResult or onRequestPermissionsResult.
				case 1:
					if(ringtoneAllowed)
					{
						if(canWriteSettings())
						{
							requestRingtonePermission(1, position);
							return true;
						}
						else
						{
							requestWriteSettingsPermission(1, position);
							return true;
						}
					}
					break;
				case 2:
					if(notificationAllowed)
					{
						if(canWriteSettings())
						{
							requestRingtonePermission(2, position);
							return true;
						}
						else
						{
							requestWriteSettingsPermission(2, position);
							return true;
						}
					}
					break;
				case 3:
					if(alarmAllowed)
					{
						if(canWriteSettings())
						{
							requestRingtonePermission(3, position);
							return true;
						}
						else
						{
							requestWriteSettingsPermission(3, position);
							return true;
						}
					}
					break;
				// Share uses describeItem for the chosen track, falling back to the app name; a
				// missing item or playlist shows a toast and returns true at the end.
				case 4:
					if(shareAllowed)
					{
						Intent shareIntent = null;
						if(playlist!=null)
						{
							AudioItem selectedItem = playlist.getItem(position);
							if(selectedItem!=null)
							{
								String title = describeItem(selectedItem);
								// Fallback to the app name when the built text is empty.
								if(title.length()==0)
									title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, title);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if(shareIntent!=null)
						{
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				// Group 11 downloads a track and plays it when done: a PendingIntent aimed at
				// AudioService carries the track index, playlist id, manager action prefix,
				// optional title and a second PendingIntent that reloads the playlist file. Live
				// streams and items that are not downloadable are skipped.
				case 11:
					if(playlist!=null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if(selectedItem!=null&&selectedItem.isDownloadable()&&!selectedItem.type.isLiveStream())
						{
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(), so the play and load intents are not treated as
							// the same PendingIntent and do not replace each other.
							int nextId = RequestCodes.next();
							Playlist playlistCopy = playlist;
							String trackTitle = selectedItem.title;
							PendingIntent playIntent;
							Intent intent = new Intent("com.mivorio.dev879000.app1042425.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev879000.app1042425.extra.TRACK_INDEX", position);
							intent.putExtra("com.mivorio.dev879000.app1042425.extra.PLAYER_TYPE", 0);
							if(playlistCopy!=null)
								intent.putExtra("com.mivorio.dev879000.app1042425.extra.PLAYLIST_ID", playlistCopy.id);
							intent.putExtra("com.mivorio.dev879000.app1042425.extra.PLAYLIST_MANAGER_PREFIX", Audio601723_PlaylistManager.getActionPrefix());
							if(trackTitle!=null && !trackTitle.isEmpty())
								intent.putExtra("com.mivorio.dev879000.app1042425.extra.TITLE", trackTitle);
							Intent loadIntent = Audio601723_PlaylistManager.createLoadIntent(this, "Audio601723_playlist.json");
							intent.putExtra("com.mivorio.dev879000.app1042425.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							playIntent = PendingIntent.getService(this, nextId, intent, 0);
							if(playIntent!=null)
							{
								// A bound cache service is called directly; otherwise the same
								// request is sent as a DOWNLOAD intent with the autoplay
								// PendingIntent as an extra.
								if(audioCacheService!=null)
									audioCacheService.startDownload(selectedItem.uri, false, true, playIntent);
								else
								{
									Intent downloadIntent = new Intent("com.mivorio.dev879000.app1042425.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev879000.app1042425.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.mivorio.dev879000.app1042425.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev879000.app1042425.extra.AUTOPLAY_INTENT", playIntent);
									startService(downloadIntent);
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}
					break;
				// Group 12 downloads without autoplay, through the bound cache service or a
				// DOWNLOAD intent with AUTOPLAY false.
				case 12:
					if(playlist!=null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if(selectedItem!=null&&selectedItem.isDownloadable()&&!selectedItem.type.isLiveStream())
						{
							if(audioCacheService!=null)
								audioCacheService.download(selectedItem.uri);
							else
							{
								Intent intent = new Intent("com.mivorio.dev879000.app1042425.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev879000.app1042425.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev879000.app1042425.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
					break;
				// Group 13 cancels a download and works only while the cache service is bound.
				case 13:
					if(playlist!=null&&audioCacheService!=null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if(selectedItem!=null)
						{
							audioCacheService.cancelDownload(selectedItem.uri);
							return true;
						}
					}
					break;
				// Groups 14 and 15 both play the chosen track.
				case 14:
				case 15:
					playTrack(position);
					analyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				// Groups 16 and 17 pause or stop only when the chosen row is the track the service
				// is currently playing from this playlist.
				case 16:
					if(audioService!=null&&playlist!=null&&playlist.isSameAs(audioService.getPlaylist())&&playlist.isCurrentIndex(position))
					{
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				case 17:
					if(audioService!=null&&playlist!=null&&playlist.isSameAs(audioService.getPlaylist())&&playlist.isCurrentIndex(position))
					{
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				// Group 18 restarts a track: the current track is sought to 0 and its stored cache
				// progress reset, while any other track only has its cache progress reset; the
				// list is redrawn when something changed.
				case 18:
					if(audioService!=null&&playlist!=null)
					{
						boolean updateAdapter = false;
						if(playlist.isSameAs(audioService.getPlaylist())&&playlist.isCurrentIndex(position))
						{
							audioService.errorCount = 0;
							audioService.setResumePending(false);
							audioService.seekTo(0);
							if(audioCacheService!=null)
								audioCacheService.setProgress(playlist.getUri(position), 0);
							updateAdapter = true;
						}
						else if(audioCacheService!=null)
						{
							// Without a bound cache service a track that is not current is left
							// unchanged.
							audioCacheService.setProgress(playlist.getUri(position), 0);
							updateAdapter = true;
						}
						if(updateAdapter)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter!=null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Group 19 deletes a track's cached file, directly or through a DELETE intent to
				// the cache service.
				case 19:
					if(playlist!=null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if(selectedItem!=null)
						{
							if(audioCacheService!=null)
								audioCacheService.deleteCachedFile(selectedItem.uri);
							else
							{
								Intent intent = new Intent("com.mivorio.dev879000.app1042425.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev879000.app1042425.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else
			return super.onContextItemSelected(item);
		// Every group that breaks out of the switch still ends here, so the item counts as handled
		// even when no action was taken.
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class runs first; the views looked up below are expected in the layout set by
		// setContentView.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio601723_activity_title);
		// The music controls are inflated from a stub; if inflation gives no view, the stub is
		// hidden.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(musicControlsStub!=null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if(musicControls==null)
				musicControlsStub.setVisibility(View.GONE);
		}
		if(playButton==null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton!=null)
			playButton.setOnClickListener(this);
		if(pauseButton==null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton!=null)
			pauseButton.setOnClickListener(this);
		ImageButton toolbarPrevButton = (ImageButton)findViewById(R.id.prev);
		if(toolbarPrevButton!=null)
			toolbarPrevButton.setOnClickListener(this);
		ImageButton toolbarNextButton = (ImageButton)findViewById(R.id.next);
		if(toolbarNextButton!=null)
			toolbarNextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator!=null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatIndicator!=null)
			repeatIndicator.setOnClickListener(this);
		// Track Liste
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip relayout of itself when adapter content changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(appNameResId==-1)
			appNameResId = AppInfo.getAppNameResId(this);
		boolean gettingTrackInfo = false;
		// After recreation the dialog texts, status text, spinner request and playlist flags are
		// restored; keys must match onSaveInstanceState exactly.
		if(savedInstanceState!=null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means an info lookup was running before recreation.
			gettingTrackInfo = pendingItem!=null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText!=null)
				setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// "AutoPlayTrack" selects a track to start once playlist and service are both ready; -1
		// means none.
		Intent intent = getIntent();
		if(intent!=null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// A plain launch never autoplays; only an explicit track index does.
		autoPlayPending = false;
		// When the manager is idle the playlist is requested now: expandable lists are loaded from
		// the saved file, others are built from the resource arrays and shown at once. When the
		// manager is busy, its coming broadcast delivers the playlist instead.
		if(!Audio601723_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio601723_track_types, R.array.Audio601723_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// A maximum age of 0 forces a fresh load when track info is open or pending;
				// otherwise a saved playlist up to one day old is used.
				loadPlaylist(showingTrackInfo||gettingTrackInfo?0:DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// The resource arrays give files, titles, descriptions and types of the fixed
				// track list; the modes come from the stored preferences.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio601723/playlist_1042425_879000_601723";
				playlistExpander = playlistExpander.fromResources(this, R.array.Audio601723_track_files, R.array.Audio601723_track_titles, R.array.Audio601723_track_descriptions, R.array.Audio601723_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshList();
			}
		}
		else
		{
			// A fresh start with a busy manager still has to decide whether the refresh item is
			// shown; after recreation the restored flags are used.
			if(savedInstanceState==null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio601723_track_types, R.array.Audio601723_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running shows its spinner again.
			if(Audio601723_PlaylistManager.isExpanding(this))
				showRefreshing();
		}
		// Lautstärketasten steuern die Musik
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Werbung
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The rotation at start is stored in displayRotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display!=null)
			displayRotation = display.getRotation();
		// -1 makes applyToolbarTheme take its colours from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: onCreateDialog runs once per id until removeDialog, while
		// onPrepareDialog runs on every show. Id 3 is the indeterminate progress dialog shown
		// during an info lookup, and id 2 the track info dialog.
		switch(id)
		{
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog stops the lookup and removes the dialog, so a
					// result arriving later does not open the info dialog.
					if(pendingTask!=null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progress;
		case 2:
			// Layout Dialog Fenster Menü
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is kept in trackInfoView so onPrepareDialog can fill it on each show.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			}).create();
		default:
			return super.onCreateDialog(id);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is pinned to the action bar when allowed and removed otherwise.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareActionVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem!=null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem!=null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// The refresh item exists only for expandable playlists; a spinner requested earlier is
		// applied once the item is there.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshAnimating)
				showRefreshing();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancels any running info lookup and drops the service reference when the activity is
		// destroyed.
		if(pendingTask!=null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		// Handled items set result true; false lets the base class see the item too.
		switch(item.getItemId())
		{
		case R.id.repeat_mode_off:
			if(playlist!=null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			else
				result = false;
			break;
		case R.id.repeat_mode_single:
			if(playlist!=null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			else
				result = false;
			break;
		case R.id.repeat_mode_all:
			if(playlist!=null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			else
				result = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			// The shuffle items change the mode but still return false, so the base class also
			// receives them.
			result = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.goto_current_track:
			// Scrolls to the current track when it has a valid index, otherwise shows a toast.
			if(playlist!=null&&playlist.isValidIndex(playlist.getCurrentIndex()))
				recyclerView.scrollToPosition(playlist.getCurrentIndex());
			else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.refresh:
			// Refresh saves the list position first and then starts a new expansion.
			savePlaybackState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		case R.id.share:
			String title = "";
			// Share prefers the service's now-playing text while it is prepared, adding the
			// current item's URI after a space when it can be shared; example: "X" with URI "u"
			// gives the listening_to text for "X", a space and "u".
			if(audioService!=null&&audioService.isPrepared())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if(nowPlaying!=null&&nowPlaying.length()>0&&!nowPlaying.equals(getString(R.string.no_track)))
					title = getString(R.string.listening_to, nowPlaying);
				AudioItem currentItem = audioService.getCurrentItem();
				if(currentItem!=null)
				{
					if(currentItem.hasShareableUri())
					{
						if(title.length()>0)
							title += " ";
						title += currentItem.uri;
					}
				}
			}
			else if(playlist!=null)
			{
				// Without a prepared service the local current track is described instead.
				if(playlist.getCurrentIndex()!=-1)
				{
					title = describeItem(playlist.getCurrentItem());
				}
			}
			// Last fallback names the app so the shared text is never empty.
			if(title.length()==0)
				title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(shareIntent);
			result = true;
			break;
		case R.id.stop:
			if(audioService!=null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
			break;
		default:
			result = false;
			break;
		}
		// Unhandled items go to the base class, and its answer is returned.
		if(!result)
		{
			if(!super.onOptionsItemSelected(item))
				return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves list position and player state whenever the screen leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For dialog 3 an info lookup is started for pendingItem; the listener later removes
		// dialog 3 and shows dialog 2. For dialog 2 the stored texts are filled in.
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
		case 3:
			final AudioItem item = pendingItem;
			if(item!=null)
			{
				String url = item.uri;
				// Live streams use the Shoutcast lookup unless their URI already failed, in which
				// case empty info is shown at once.
				if(item.type.isLiveStream())
				{
					if(isNewUri(url))
					{
						pendingItem = item;
						final InfoLoadTask.InfoLoadListener listener = new InfoLoadTask.InfoLoadListener()
						{
							@Override
							public void onResult(TrackInfo info)
							{
								// An empty result marks the stream URI as bad so later requests
								// skip the network lookup.
								if(info==TrackInfo.empty())
									lastBadUri = item.uri;
								showTrackInfo(item, info);
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
					else
						showTrackInfo(item, TrackInfo.empty());
				}
				else
				{
					// Other tracks keep artist, album and year from the item and add whatever
					// stream info the task returns.
					pendingItem = item;
					final InfoLoadTask.InfoLoadListener listener = new InfoLoadTask.InfoLoadListener()
					{
						@Override
						public void onResult(final TrackInfo info)
						{
							// Pending state is cleared before the dialog change is posted, so a
							// save in between does not restart the lookup.
							pendingTask = null;
							pendingItem = null;
							if(handler!=null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										// Progress dialog is removed so a new lookup can create it
										// again.
										removeDialog(3);
										String shoutcastText;
										if(info!=null&&info!=TrackInfo.empty())
										{
											String newLine = System.getProperty("line.separator");
											if(info.getStreamTitle().length()>0)
												trackInfoTitle = item.title+newLine+newLine+info.getStreamTitle();
											else
												trackInfoTitle = item.title;
											shoutcastText = getString(info.streamStatus!=0?R.string.metadata_status_online:R.string.metadata_status_offline)+newLine+getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)+newLine+getString(R.string.metadata_peak_listeners, info.peakListeners)+newLine+getString(R.string.metadata_max_listeners, info.maxListeners)+newLine+getString(R.string.metadata_bitrate, info.bitrate);
										}
										else
										{
											trackInfoTitle = item.title;
											shoutcastText = "";
										}
										trackInfoShoutcast = shoutcastText;
										trackInfoArtist = item.artist;
										trackInfoAlbum = item.album;
										trackInfoYear = item.year;
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
						}
					};
					// Assets are read through a file descriptor from the asset manager; other
					// tracks are fetched by URI with RemoteInfoTask.
					if(item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try
						{
							// The playlist folder, when not empty, is prefixed to the asset path,
							// for example folder "music" and URI "a.mp3" give "music/a.mp3".
							String fileName = url;
							String folder = playlist.folder;
							if(folder!=null&&!"".equals(folder))
								fileName = folder+"/"+fileName;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						}
						catch(IOException ex)
						{
							// An asset that cannot be opened still shows the dialog with the
							// item's own fields and no stream section.
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if(handler!=null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoShoutcast = "";
										trackInfoArtist = item.artist;
										trackInfoAlbum = item.album;
										trackInfoYear = item.year;
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// With no pending item the progress dialog is removed by a post, so the removal
				// runs after onPrepareDialog returns.
				if(handler!=null)
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
			}
			break;
		case 2:
			// Only filled while showingTrackInfo is set and the view exists.
			if(showingTrackInfo&&trackInfoView!=null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText!=null)
				{
					String title;
					// An empty title is replaced by the track_has_no_title text.
					if(trackInfoTitle!=null&&trackInfoTitle.length()>0)
						title = trackInfoTitle;
					else
						title = getString(R.string.track_has_no_title);
					titleText.setText(title);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				TextView infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, Shoutcast and description sections follow one rule:
				// heading, divider and text are shown only when the value is non-empty and are
				// otherwise GONE.
				if(trackInfoArtist!=null&&trackInfoArtist.length()>0)
				{
					if(heading!=null)
						heading.setVisibility(View.VISIBLE);
					if(divider!=null)
						divider.setVisibility(View.VISIBLE);
					if(infoText!=null)
					{
						infoText.setText(trackInfoArtist);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading!=null)
						heading.setVisibility(View.GONE);
					if(divider!=null)
						divider.setVisibility(View.GONE);
					if(infoText!=null)
						infoText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum!=null&&trackInfoAlbum.length()>0)
				{
					if(heading!=null)
						heading.setVisibility(View.VISIBLE);
					if(divider!=null)
						divider.setVisibility(View.VISIBLE);
					if(infoText!=null)
					{
						infoText.setText(trackInfoAlbum);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading!=null)
						heading.setVisibility(View.GONE);
					if(divider!=null)
						divider.setVisibility(View.GONE);
					if(infoText!=null)
						infoText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear!=null&&trackInfoYear.length()>0)
				{
					if(heading!=null)
						heading.setVisibility(View.VISIBLE);
					if(divider!=null)
						divider.setVisibility(View.VISIBLE);
					if(infoText!=null)
					{
						infoText.setText(trackInfoYear);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading!=null)
						heading.setVisibility(View.GONE);
					if(divider!=null)
						divider.setVisibility(View.GONE);
					if(infoText!=null)
						infoText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast!=null&&trackInfoShoutcast.length()>0)
				{
					if(heading!=null)
						heading.setVisibility(View.VISIBLE);
					if(divider!=null)
						divider.setVisibility(View.VISIBLE);
					if(infoText!=null)
					{
						infoText.setText(trackInfoShoutcast);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading!=null)
						heading.setVisibility(View.GONE);
					if(divider!=null)
						divider.setVisibility(View.GONE);
					if(infoText!=null)
						infoText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription!=null&&trackInfoDescription.length()>0)
				{
					if(heading!=null)
						heading.setVisibility(View.VISIBLE);
					if(divider!=null)
						divider.setVisibility(View.VISIBLE);
					if(infoText!=null)
					{
						infoText.setText(trackInfoDescription);
						infoText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied by a post, after the text has been
						// laid out, because scrolling earlier would not have the content height
						// yet.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView!=null)
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if(heading!=null)
						heading.setVisibility(View.GONE);
					if(divider!=null)
						divider.setVisibility(View.GONE);
					if(infoText!=null)
						infoText.setVisibility(View.GONE);
				}
			}
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry that matches each stored mode every time the menu is about to
		// show.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleMenuItem!=null)
		{
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if(submenu!=null)
			{
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				MenuItem item = submenu.findItem(getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
				if(item!=null)
					item.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if(repeatMenuItem!=null)
		{
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if(submenu!=null)
			{
				// Defaults to the off item if the mode matches none of the three cases.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch(repeatMode)
				{
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem item = submenu.findItem(itemId);
				if(item!=null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 are the sound types from requestRingtonePermission; a grant
		// sets the pending track as that sound, and a denial does nothing.
		switch(requestCode)
		{
		case 1:
			if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending state is cleared after every result, including ones for other request codes.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed here: an expanded playlist is expanded again,
		// and a saved one is reloaded if not older than one day.
		if(playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio601723_PlaylistManager.getStatus(this);
			if(status==PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status==PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the instance is kept across a configuration change; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stored only when a lookup is pending, so onCreate's null check tells the two cases
		// apart.
		if(pendingItem!=null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog view when it is shown; otherwise the
		// previously kept value is saved.
		if(showingTrackInfo&&trackInfoView!=null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView!=null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Saved under the same keys onCreate reads back.
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type preference is read again on every start.
		streamType = PodcastPreferences.getPlayerType(this);
		// Aktuelle music service erststellen oder verbinden.
		if(!audioServiceBound&&!audioServiceBinding)
		{
			// The audio service is bound with BIND_AUTO_CREATE, so binding creates it if needed;
			// the START action carries player type 0.
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev879000.app1042425.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev879000.app1042425.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound in every onStop, so the two calls
		// stay paired.
		bindService(new Intent("com.mivorio.dev879000.app1042425.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls them, so they are never registered twice.
		if(audioServiceReceiver==null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev879000.app1042425.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev879000.app1042425.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev879000.app1042425.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev879000.app1042425.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev879000.app1042425.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver!=null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if(setRingtoneReceiver==null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev879000.app1042425.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev879000.app1042425.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver!=null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if(playlistManagerReceiver==null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver!=null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Shows the current state right away, which is the reset state until the service
		// connection arrives.
		updateControls();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Expandable playlists are saved on stop unless the manager is already saving or
		// expanding.
		if(playlistExpandable&&!Audio601723_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		// The cache sync is cancelled so it does not run against services being unbound.
		if(syncTask!=null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		if(audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		// audioCacheService is set to null here, so code running after stop sees the cache as
		// unavailable.
		unbindService(cacheServiceConnection);
		cacheBound = false;
		audioCacheService = null;
		if(audioServiceReceiver!=null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver!=null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver!=null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are cleared so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		// Also cancels a deferred spinner request.
		hideRefreshing();
	}
	
	// Theme Farben
	@Override
	protected void onToolbarSwatchReady(int swatch, int primaryColor)
	{
		// A swatch of -1 means none, so only the theme colours are updated.
		if(swatch != -1)
		{
			toolbarColor = swatch;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls!=null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(primaryColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	// Layout
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, android.content.Intent intent)
		{
			String action = intent.getAction();
			if(!"com.mivorio.dev879000.app1042425.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev879000.app1042425.SetRingtoneService.ERROR".equals(action);
		}
	}
	
	/**
	 * Receives the playlist manager's broadcasts: LOADED and EXPANDED install the new playlist,
	 * NOT_LOADED starts an expansion, and ERROR hides the spinner for a failed expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, android.content.Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, so it tells whether the
				// service had no playlist or was on the old one.
				boolean usingCurrentPlaylist = audioService!=null&&(audioService.getPlaylist()==null||audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio601723_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist!=null)
				{
					playlist = loadedPlaylist;
					// Modes come from the stored preferences rather than the loaded file, so the
					// user's current choice applies.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Reconciled with the service first, then shown, then the indicators redrawn.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved again right away.
					savePlaylist();
					// When the service had no playlist or was on the old one, it takes the new
					// instance.
					if(usingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateControls();
					// A service paused on this playlist restarts the blinking time.
					if(audioService!=null&&isServicePlayingPlaylist())
					{
						if(audioService.getState()==AudioService.PlayerState.Paused)
						{
							if(blinkHandler!=null)
								blinkHandler.start();
						}
					}
				}
			}
			else if("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as LOADED except saving, because expansion already saved the file.
				boolean usingCurrentPlaylist = audioService!=null&&(audioService.getPlaylist()==null||audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio601723_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist!=null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(usingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The spinner is hidden even when no playlist came back.
				hideRefreshing();
			}
			else if("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is a PlaylistStatus name; valueOf throws for an unknown name.
				String statusText = intent.getStringExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.STATUS");
				if(statusText!=null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch(status)
					{
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					// Only a failed expansion has a visible spinner to hide; load and save errors
					// change nothing here.
					case ERROR_EXPANDING:
						hideRefreshing();
						break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, android.content.Intent intent)
		{
		}
	}
	
	/**
	 * Receives the audio service's broadcasts and updates the player bar; all of them are ignored
	 * unless the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, android.content.Intent intent)
		{
			String action = intent.getAction();
			if(isServicePlayingPlaylist())
			{
				if("com.mivorio.dev879000.app1042425.broadcast.STATE_CHANGED".equals(action))
				{
					String newStateName = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.STATE");
					intent.getIntExtra("com.mivorio.dev879000.app1042425.extra.PLAYER_TYPE", 0);
					// The STATE extra must be a PlayerState name; valueOf throws for null or an
					// unknown name.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(newStateName);
					switch(state)
					{
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkHandler!=null)
							blinkHandler.start();
						break;
					// On Stopped the bar and time go back to zero and blinking stops; a shown
					// title is blanked, but no_track stays.
					case Stopped:
						if(seekBar==null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if(seekBar!=null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if(statusText!=null&&!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Preparing shows the service's now-playing text and the pause button before
					// playback starts.
					case Preparing:
						if(audioService!=null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if(seekBar!=null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}
					// The list is redrawn after every state change so each row's play status
					// follows the player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter!=null)
						adapter.notifyDataSetChanged();
				}
				else if("com.mivorio.dev879000.app1042425.broadcast.POSITION_CHANGED".equals(action))
				{
					if(seekBar!=null)
					{
						// A missing position extra counts as 0.
						int currentPosition = intent.getIntExtra("com.mivorio.dev879000.app1042425.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
				}
				else if("com.mivorio.dev879000.app1042425.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String newStatusText = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track; while stopped a real title becomes blank
					// instead, unless no_track is already shown.
					if(newStatusText==null||newStatusText.length()==0)
						newStatusText = getString(R.string.no_track);
					else
					{
						if(audioService!=null&&audioService.getState()==AudioService.PlayerState.Stopped)
						{
							if(statusText!=null&&!statusText.equals(getString(R.string.no_track)))
								newStatusText = "";
						}
					}
					setTrackTitle(newStatusText);
				}
				else if("com.mivorio.dev879000.app1042425.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if("com.mivorio.dev879000.app1042425.broadcast.ERROR".equals(action))
				{
					// Error messages take the title slot.
					String errorMessage = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.ERROR_MESSAGE");
					if(errorMessage!=null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Background pass that reconciles the cache service's records for every playlist track with
	 * the files on disk and with the player state, then redraws the list if any record changed.
	 * The owning activity must be set in the activity field before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio601723 activity;
		
		@Override
		protected final Object doInBackground(Object[] arg)
		{
			boolean update = false;
			// Nothing is done without both a playlist and a bound cache service.
			if(activity.playlist!=null&&activity.audioCacheService!=null)
			{
				// When the external cache is unavailable no file is checked, so every cached
				// record counts as missing.
				boolean useExternalStorage = ConnectionState.isCacheAvailable();
				boolean downloadAllowed = ConnectionState.isDownloadAllowed();
				if(activity.audioService!=null)
				{
					// Playback states are only reconciled when the service is on this playlist;
					// otherwise the current item is AudioItem.empty().
					boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playlistIsCurrent?activity.audioService.getCurrentItem():AudioItem.empty();
					int trackTotal = activity.playlist.size();
					// isCancelled is checked on each pass, so cancel(true) from startCacheSync or
					// onStop ends the loop early.
					for(int i = 0; i<trackTotal&&!isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item!=null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);
							// Only tracks the cache service reports as downloaded are examined.
							if(activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record marked cached whose file is gone is marked not
								// downloaded.
								if(cacheItem.isCached)
								{
									File externalFile = null;
									boolean exists = false;
									if(useExternalStorage&&activity.audioCacheService!=null)
									{
										String fileName = cacheItem.fileName;
										if(fileName!=null&&fileName.length()>0)
										{
											externalFile = new File(activity.audioCacheService.getCachedFilePath(fileName));
											exists = externalFile.exists();
										}
									}
									if(!exists)
									{
										activity.audioCacheService.setDownloaded(uri, false);
										update = true;
									}
								}
								else if(cacheItem.state==CacheItem.CacheState.DOWNLOADED)
								{
									File externalFile = null;
									boolean exists = false;
									if(useExternalStorage&&activity.audioCacheService!=null)
									{
										String fileName = cacheItem.fileName;
										if(fileName!=null&&fileName.length()>0)
										{
											externalFile = new File(activity.audioCacheService.getCachedFilePath(fileName));
											exists = externalFile.exists();
										}
									}
									// A DOWNLOADED record without the cached flag is set
									// downloaded when its file exists and reset to NONE otherwise;
									// both count as a change.
									if(exists)
										activity.audioCacheService.setDownloaded(uri, true);
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									update = true;
								}
								// Queued tracks are downloaded when the connection allows it,
								// except live streams and tracks that are not downloadable.
								CacheItem.CacheState itemState = cacheItem.state;
								if(downloadAllowed&&itemState==CacheItem.CacheState.QUEUED)
								{
									if(item.isDownloadable()&&!item.type.isLiveStream())
										activity.audioCacheService.download(item.uri);
								}
								else if((itemState==CacheItem.CacheState.PLAYING||itemState==CacheItem.CacheState.STREAMING)&&(!playlistIsCurrent||!isCurrent))
								{
									// A PLAYING or STREAMING record for a track that is not the
									// current one is set to STOPPED.
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									update = true;
								}
							}
							// The current track gets STREAMING or PLAYING while playback runs, or
							// PAUSED while paused.
							if(playlistIsCurrent&&isCurrent)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									update = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									update = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run and no playback state
					// is touched.
					int trackTotal = activity.playlist.size();
					for(int i = 0; i<trackTotal&&!isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item!=null)
						{
							String uri = item.uri;
							if(activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if(cacheItem.isCached)
								{
									File externalFile = null;
									boolean exists = false;
									if(useExternalStorage&&activity.audioCacheService!=null)
									{
										String fileName = cacheItem.fileName;
										if(fileName!=null&&fileName.length()>0)
										{
											externalFile = new File(activity.audioCacheService.getCachedFilePath(fileName));
											exists = externalFile.exists();
										}
									}
									if(!exists)
									{
										activity.audioCacheService.setDownloaded(uri, false);
										update = true;
									}
								}
								else if(cacheItem.state==CacheItem.CacheState.DOWNLOADED)
								{
									File externalFile = null;
									boolean exists = false;
									if(useExternalStorage&&activity.audioCacheService!=null)
									{
										String fileName = cacheItem.fileName;
										if(fileName!=null&&fileName.length()>0)
										{
											externalFile = new File(activity.audioCacheService.getCachedFilePath(fileName));
											exists = externalFile.exists();
										}
									}
									if(exists)
										activity.audioCacheService.setDownloaded(uri, true);
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									update = true;
								}
							}
						}
					}
				}
			}
			else if(activity.playlist!=null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// Boxed result tells onPostExecute whether any record changed.
			return new Boolean(update);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean)result;
			// The list is redrawn only for a finished, uncancelled pass that changed something.
			if(!isCancelled()&&updated)
				if(activity.recyclerView!=null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter!=null)
						adapter.notifyDataSetChanged();
				}
		}
	}
}
