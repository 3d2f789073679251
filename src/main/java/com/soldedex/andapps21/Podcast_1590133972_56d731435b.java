/*
 * Shows a podcast's episodes in a RecyclerView and drives playback through the bound AudioService
 * and downloads through the bound AudioCacheService. The list is built from resource arrays in
 * onCreate or, when it is expandable, loaded and expanded by the playlist manager service, which
 * answers with local broadcasts. Buttons, menus and per-row context menus become intents or calls
 * to the services, and the services' broadcasts redraw rows, seek bar and status text. The
 * playlist and service fields are shared by receivers, connections and the background
 * CacheSyncTask. Services and receivers are attached in onStart and released in onStop.
 */
package com.soldedex.andapps21;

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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the transport buttons and its own episode-click and
 * context-menu listener for PlaylistAdapter. refreshAdapter passes this for both adapter listener
 * slots, so row taps and long presses come back to onEpisodeClick and onCreateContextMenu.
 */
public class Podcast_1590133972_56d731435b extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance of this screen shares it. When it is false, onCreateContextMenu
     * offers no "download" or "download and play" entries, although cancel, stream and rewind
     * entries are still evaluated.
     */
    private static boolean downloadEnabled = true;

    /**
     * Both receivers here and the other two below are created and registered in onStart only while
     * null, and unregistered and nulled in onStop, so each is registered at most once per
     * start/stop cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Comes from Playlist.isExpandable in onCreate, or from the saved "PlaylistIsExpandable" flag
     * after recreation. It decides whether the list goes through the playlist manager service,
     * whether onStop saves it and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track (index 0) is played once after the service connects or the
     * adapter is refreshed. Both paths reset it to false so it fires only once.
     */
    private boolean autoPlayFirst;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when startRefreshAnimation was asked to run before the refresh menu item existed.
     * onCreateOptionsMenu then starts the animation, and the flag survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate looks it up. It names the activity in the fallback share text when
     * no track description is available.
     */
    int activityId = -1;

    /**
     * Track index taken from the "AutoPlayTrack" extra of the starting intent, with -1 meaning
     * none. refreshAdapter or the audio connection consumes it by resetting it to -1 after at most
     * one playTrack call.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when audioConnection connects and cleared in onDestroy. Every use checks it for null
     * first, because broadcasts and menu actions can arrive before binding completes.
     */
    private AudioService audioService;

    /**
     * The list shown in the RecyclerView. When the service already plays the same list, the
     * service's instance replaces it so that both share the current index and playback state.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;

    /**
     * The views below are looked up lazily by their setters and dropped in onStop, so a recreated
     * layout is found again on next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Last toolbar background colour reported by onToolbarSwatchReady. A value of -1 from the
     * callback leaves it unchanged.
     */
    private int toolbarColor;
    private AudioCacheService cacheService;

    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the most recent cache sync. Each new run first cancels the previous one, so at most
     * one result is applied to the rows.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The track info fields below hold the text for dialog 2. They are saved in
     * onSaveInstanceState and restored in onCreate, so the dialog can be rebuilt with the same
     * content after rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is parcelled as
     * "GettingTrackInfo" so an interrupted lookup is known after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared by isNewUrl before a stream info lookup. Being volatile, a write from any thread is
     * visible to the thread that reads it next.
     */
    volatile String lastBadUrl;
    /**
     * Last text passed to setStatusText. It is saved as "StatusText" and shown again by onCreate
     * after recreation.
     */
    private String statusText;

    /**
     * Wraps buildPlayIntent in a service PendingIntent. PendingIntents with equal intents and
     * equal request codes are merged regardless of extras, so callers pass a fresh code from
     * IdGenerator.nextId to keep each track's index and title distinct.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
     * id, the playlist manager prefix and an optional title. It also carries a nested
     * PendingIntent that loads the stored playlist JSON, so the receiver of this intent can reload
     * the list itself.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);

        // With a null playlist the intent simply has no playlist id extra.
        if (playlist != null)
        {
            intent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_ID",
                    playlist.id);
        }

        intent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1590133972_56d731435b_PlaylistManager.getPrefix());

        // Null or empty titles are left out instead of sent as an empty extra.
        if (title != null && !title.isEmpty())
        {
            intent.putExtra("com.soldedex.andapps21.extra.TITLE", title);
        }

        Intent pmIntent = Podcast_1590133972_56d731435b_PlaylistManager.buildLoadIntent(context,
                "Podcast_1590133972_56d731435b_playlist.json");

        // The nested load intent gets its own request code for the same merging reason as the
        // outer PendingIntent.
        PendingIntent pmPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), pmIntent, 0);
        intent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_LOAD_INTENT", pmPendingIntent);
        return intent;
    }

    /**
     * Builds "title (album, artist, date) uri" from whichever parts are present, then wraps it in
     * R.string.listening_to. For example, title "Ep 1" with only an artist "Ann" gives "Ep 1 (Ann)
     * " followed by the uri. An item without a title uses just its uri; with neither the result
     * is empty.
     */
    private String describeItem(AudioItem audioItem)
    {
        // Stays empty when the item is null or has neither title nor uri, which makes the method
        // return an empty string.
        String description = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parts after the first are joined with ", ". For example, album "Live" and year
                // "2019-05-01" give "Ep 1 (Live, <date>)", while only a date gives "Ep 1
                // (<date>)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }

                        if (hasYear)
                        {
                            // The date text is parsed by DateParser and shown through DateUtils as
                            // an abbreviated, locale-formatted date, not as the raw string.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasYear)
                        {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear)
                    {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this,
                                date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                // In this branch the title always has at least one character, so one space always
                // separates it from the uri.
                if (title.length() > 0)
                {
                    title += " ";
                }

                description = title + audioItem.uri;
            }
            else
            {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                {
                    description = audioItem.uri;
                }
            }
        }

        // Only a non-empty description is wrapped in R.string.listening_to. An empty result stays
        // empty so callers can substitute the activity name instead.
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    // ringtoneType: 1 = ringtone, 2 = notification, 3 = alarm; also used as the permission request code
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
    {
        // The request is stored first because both the rationale dialog and
        // onRequestPermissionsResult finish it asynchronously and read these two fields then.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, a confirm dialog asks first. OK then requests the
            // permission with pendingRingtoneType as the request code, which
            // onRequestPermissionsResult maps back to 1, 2 or 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1590133972_56d731435b.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            // Cancel, or any button other than OK, drops the pending request, so a
                            // later permission result cannot set a ringtone.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        clickListener,
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

                // Returns with the pending fields still set until the dialog is answered or
                // cancelled.
                return;
            }
            else
            {
                // No rationale is needed, so the permission is requested at once. The pending
                // fields stay set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            // The permission is already held, so the type is mapped to its RingtoneManager
            // constant and applied directly. Values other than 1, 2 and 3 fall through and do
            // nothing.
            switch (ringtoneType)
            {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request is done, so the pending state is cleared in every case.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist JSON unless it is older than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
     * one makes the receiver expand the list from resources.
     */
    private void loadPlaylistIfStale(long maxAgeMillis)
    {
        Intent pmIntent = new Intent(
                "com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.action.LOAD", null, this, Podcast_1590133972_56d731435b_PlaylistManager.class);
        pmIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", "Podcast_1590133972_56d731435b_playlist.json");
        pmIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(pmIntent);
    }

    /**
     * Ends a lookup and shows dialog 2. The fields are reset at once, and the dialog work is
     * posted to mainHandler, which belongs to the thread that constructed the activity, so the UI
     * changes run on that thread wherever this is called from.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata meta)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a fresh one.
                    removeDialog(3);

                    // Real metadata means non-null and not the shared empty instance. The song
                    // title then follows the item title after a blank line, and the status text
                    // lists online state, listeners, peak, maximum and bitrate, one per line.
                    if (meta != null && meta != StreamMetadata.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = meta.getSongTitle().length() > 0 ? audioItem.title + separator + separator + meta.getSongTitle() : audioItem.title;

                        // A nonzero streamStatus is shown as online and zero as offline.
                        trackInfoShoutcast = (meta.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                separator +
                                getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, meta.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, meta.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, meta.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Lookups made here fill only the title, status and description. Clearing
                    // artist, album and year makes onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Scroll starts at the top, and showingTrackInfo is set before showDialog(2)
                    // because onPrepareDialog fills the fields only while it is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * The lookup behind the progress dialog is over, so its task and pending item are dropped.
     */
    void clearTrackInfoLookup()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * New track info is shown from its top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * A track info dialog still open from an earlier lookup goes, so showDialog(2) builds it with
     * the new fields.
     */
    void removeTrackInfoDialog()
    {
        removeDialog(2);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button argument.
     * The cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False for a null url and for the url last stored in lastBadUrl. In that case onPrepareDialog
     * shows the dialog with empty metadata instead of starting a StreamInfoTask.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult re-checks the grant and continues
     * with the storage permission step.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.soldedex.andapps21"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener,
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Applies the mode to the service and to the shown playlist, then stores its enum name under
     * "REPEAT_MODE" with commit, which writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPrefs = getSharedPreferences("com.soldedex.andapps21.SoundBoardActivity",
                Context.MODE_PRIVATE);

        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (feedbackMessage != null && feedbackMessage.length() > 0)
        {
            if (feedbackMessage != null && feedbackMessage.length() > 0)
            {
                // A single Toast is reused, so repeated taps replace its text instead of queuing a
                // new toast for each tap.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(feedbackMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Loaded and expanded playlists get this mode, so each newly loaded list starts with repeat
     * off.
     */
    private static Playlist.RepeatMode getRepeatModeOff()
    {
        return Playlist.RepeatMode.OFF;
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // A service without a playlist skips the index matching and just receives the new list
            // below.
            Playlist currentList = audioService.getPlaylist();

            if (currentList != null)
            {
                Playlist.prepare();

                // Callers pass the playlist field itself after assigning it, so this compares the
                // service's list with the new list. Identical lists need no index matching.
                if (! currentList.isIdentical(playlist))
                {
                    // A service playing an unrelated list is left alone. Returning here skips
                    // setPlaylist, so the other list keeps playing.
                    if (! currentList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is trusted only while it still points at the item
                    // the service is playing. Otherwise that item is looked up in the new list,
                    // first as an equal item and then by uri. For example, an item with uri X at
                    // index 3 of the old list and index 4 of the new one makes the new current
                    // index 4.
                    int currentTrack = currentList.getCurrentIndex();

                    if (currentTrack == -1 || ! AudioItem.areSame(currentList.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(serviceItem);

                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    // A -1 or out-of-range index is not applied, so the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The service's playback state is copied so that rows drawn from the new list show
                // the right state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Storing the text before touching the view lets it survive recreation even when no view is
     * found yet.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the current index, then sends a play intent only when the adapter has an item at that
     * index and the service is bound.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        // getAdapter is null until refreshAdapter runs, and then audioItem stays null and nothing
        // is sent.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (playlistAdapter != null)
        {
            audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        }

        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);

                // A cache index of 0 or more known to the cache service is sent as SEEK_TO, so
                // playback resumes from the stored position instead of the start.
                if (cacheService != null)
                {
                    int cacheIndex = cacheService.getCacheIndex(audioItem.uri);

                    if (cacheIndex >= 0)
                    {
                        intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", cacheIndex);
                    }
                }

                startService(intent);
                // The title view is dropped so the next setStatusText looks it up again.
                trackTitleView = null;

                // serviceBinding is set before bindService so that onStart does not start a second
                // bind while this one is pending.
                if (! serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony present when a phone ringtone is wanted. Each failure shows its own
     * toast, and only when all pass is SetRingtoneService started with the item, the playlist
     * folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null)
                {
                    if (audioItem.trackType.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(ringtoneType);

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.soldedex.andapps21.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName;

        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return typeName;
    }

    /**
     * Builds the key "podcast_event" from the lower-cased type name.
     */
    private static String getEventKey()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Podcast".toLowerCase());
        sb.append("_event");
        return sb.toString();
    }

    /**
     * Asks the playlist manager service to rebuild the list from the resource arrays and save it
     * afterwards. The builder's template becomes the manager's current playlist before the intent
     * is sent, and the answer is PLAYLIST_EXPANDED or ERROR, both of which stop the refresh
     * animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1590133972_56d731435b_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This must match the id used when the list is built in onCreate.
        builder.id = "Podcast_1590133972_56d731435b/podcast_playlist_10";
        builder.playlistType = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.soldedex.andapps21.Podcast_1590133972_56d731435b_Episode";
        // The template is set on the manager first so that the expanding service starts from this
        // id, type, play order and repeat mode.
        Podcast_1590133972_56d731435b_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1590133972_56d731435b_track_files);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1590133972_56d731435b_track_titles);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1590133972_56d731435b_track_descriptions);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1590133972_56d731435b_track_types);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
                "Podcast_1590133972_56d731435b_playlist.json");
        // Because saving happens as part of the expansion, the PLAYLIST_EXPANDED handler does not
        // call savePlaylist itself.
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the RecyclerView, restores the stored scroll position, then runs
     * any one-shot auto-play. A null RecyclerView returns before anything else.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as both listeners.
            // cacheService may still be null here and is supplied later by setCacheSnapshot.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast_1590133972_56d731435b));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                // Later calls reuse the adapter, swapping in the new playlist and the cache
                // service when it is bound.
                adapter.setPlaylist(playlist);

                if (cacheService != null)
                {
                    adapter.setCacheSnapshot(cacheService);
                }
            }
        }

        // The scroll position is restored after the data is set, so the saved row index refers to
        // the current rows.
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so auto-play happens when the service is stopped, or
                // when it is paused on a different list. A service paused on this same list is not
                // interrupted.
                if (audioService.isStopped() || audioService.isPaused() && ! sameList)
                {
                    playTrack(autoPlayTrack);
                }

                // The requested track is consumed whether or not it played, so a later refresh
                // does not replay it.
                autoPlayTrack = -1;
            }
            else
            {
                // With nothing to auto-play, the method returns before clearing autoPlayFirst.
                if (! autoPlayFirst)
                {
                    return;
                }

                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && ! sameList)
                {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Play order given to every playlist built, expanded or loaded here. The shuffle control
     * compares against it.
     */
    private Playlist.ShuffleMode getPlayOrder()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * getPreferences is private to this activity class, so "listIndex" is not shared with other
     * screens. A missing value scrolls to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, for example
     * an empty list, and that is stored as 0. commit writes synchronously, so the position is on
     * disk before a refresh or pause goes on.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    // The playlist's playback state name and current index are stored together
                    // with the scroll position.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and plays the same list shown here. The prev/next
     * buttons then act through the service, and AudioServiceReceiver ignores broadcasts when this
     * is false.
     */
    private boolean isPlaybackActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M the WRITE_SETTINGS permission comes from the manifest alone, so true is
     * returned without a runtime check.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager counts as having telephony, so the ringtone option is refused only
     * when the phone type is positively NONE.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows its progress display. Without the item yet,
     * progressRunning remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        boolean pending;

        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else
        {
            // The refresh action is not ready yet; start once the options menu is created
            pending = true;
        }

        progressRunning = pending;
    }

    /**
     * Clears the deferred flag as well, so a later onCreateOptionsMenu does not restart an
     * animation that has already ended.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressRunning = false;
    }

    /**
     * The playlist is handed to the manager through the static setCurrentPlaylist before the SAVE
     * intent is sent, because the service reads that shared value and not an intent extra.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.action.SAVE",
                null, this, Podcast_1590133972_56d731435b_PlaylistManager.class);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
                "Podcast_1590133972_56d731435b_playlist.json");
        Podcast_1590133972_56d731435b_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onEpisodeClick(int index)
    {
        // Negative indices are ignored, so a tap that resolves to no row opens nothing.
        if (index < 0)
        {
            return;
        }

        Intent intent = new Intent(this, Podcast_1590133972_56d731435b_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        // The episode screen reads the list from the manager's shared current playlist, so it must
        // be set before the launch. The launch itself waits until AdLoader.runAfterInterstitial
        // runs the ActivityLauncher.
        Podcast_1590133972_56d731435b_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.runAfterInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex)
    {
        // No menu entries are added for a missing playlist or an invalid index.
        if (playlist == null || ! playlist.isValidIndex(trackIndex))
        {
            return;
        }

        // Each entry added below uses the track index as item id and an action code as group id:
        // 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17
        // stop, 18 rewind, 19 delete, 4 share. onContextItemSelected switches on the same codes.
        AudioItem item = playlist.getItem(trackIndex);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service, only the share entry can be offered.
        if (cacheService != null)
        {
            boolean showPlayback = true;
            // Downloadable means remote, not a local file and not already held as a local file by
            // the cache.
            boolean canDownload = item != null && item.isRemote() && ! item.isLocalFile() && ! cacheService.hasLocalFile(item.uri);

            // Show play/download options if the item can be downloaded to cache
            if (canDownload)
            {
                if (downloadEnabled)
                {
                    CacheItem.CacheStatus cacheStatus = null;
                    boolean showPlayDownloadOption = false;

                    // Download entries appear only when the cache status is not QUEUED,
                    // DOWNLOADING, DOWNLOADED or PLAYING. A null status, for a uri the cache does
                    // not know, passes.
                    if (cacheService != null && (cacheStatus = cacheService.getItemStatus(item.uri)) != CacheItem.CacheStatus.QUEUED && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING)
                    {
                        showPlayDownloadOption = true;
                    }

                    if (showPlayDownloadOption)
                    {
                        CacheItem.CacheStatus status = cacheService.getItemStatus(item.uri);

                        // Download and play is not offered while the item is streaming
                        if (status != CacheItem.CacheStatus.STREAMING)
                        {
                            menu.add(11, trackIndex,
                                    0, R.string.audio_context_menu_download_and_play);
                        }

                        // Display the option if the item is not downloading or downloaded
                        menu.add(12, trackIndex,
                                0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only while the item's status is DOWNLOADING.
                boolean showCancelDownloadOption = false;
                String fileName = item.uri;

                if (cacheService != null && cacheService.getItemStatus(fileName) == CacheItem.CacheStatus.DOWNLOADING)
                {
                    showCancelDownloadOption = true;
                }

                if (showCancelDownloadOption)
                {
                    menu.add(13, trackIndex,
                            0, R.string.audio_context_menu_cancel_download);
                }

                boolean showStreamOption = false;
                String url = item.uri;
                CacheItem.CacheStatus status;

                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                if (cacheService != null && (status = cacheService.getItemStatus(url)) != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING)
                {
                    showStreamOption = true;
                }

                if (showStreamOption)
                {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                }

                // Playback entries apply only to the current track of the list the service is
                // playing. Otherwise showPlayback is false, which also protects the audioService
                // calls below.
                if (! (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || ! playlist.isCurrentIndex(trackIndex))
                {
                    showPlayback = false;
                }

                if (showPlayback && audioService.isPlaying())
                {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                }

                if (showPlayback && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

                    // Rewind is offered only once playback has moved past position 0.
                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(18, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else if (cacheService.getCacheIndex(item.uri) > 0)
                {
                    menu.add(18, trackIndex, 0,
                            R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                // Items that cannot be downloaded get plain play controls, judged by the same
                // current-track rule.
                if (! (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || ! playlist.isCurrentIndex(trackIndex))
                {
                    showPlayback = false;
                }

                // The state comes from the playlist, which holds the service's state after
                // syncServicePlaylist or after adopting the service's instance.
                AudioService.PlaybackState playerState = playlist.playbackState;

                // Play is offered for any non-current track and for the current one unless it is
                // already Playing.
                if (! showPlayback || playerState != AudioService.PlaybackState.Playing)
                {
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                }

                if (showPlayback)
                {
                    // Preparing counts as playing for pause, so a track still buffering can be
                    // paused.
                    if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    if (playerState != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (cacheService.getCacheIndex(item.uri) > 0)
                {
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }

                // Delete is offered only when the cache holds a local file for the uri.
                if (item != null && cacheService.hasLocalFile(item.uri))
                {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added last, for every valid row, when sharing is enabled.
        if (shareEnabled)
        {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1590133972_56d731435b_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Names of the activities that count as parents of this screen, read from a string array
     * resource.
     */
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

    @Override
    protected boolean isParentReachable()
    {
        // The checker is static and shared by all instances of this screen.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Request code 50 comes from the write-settings screen opened by
            // requestWriteSettingsThenSet. When the grant now holds and a request is pending, the
            // flow continues with the storage permission step. Otherwise the pending request is
            // dropped.
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();

            if (viewId == R.id.play)
            {
                // The play button gives the service this list and plays its current index, or
                // index 0 when there is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Podcast_1590133972_56d731435b.getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // While the service plays this list, previous goes through the service. Otherwise
                // only the list's cursor moves and the rows are redrawn, without starting
                // playback.
                if (isPlaybackActive())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                // Next mirrors previous: through the service when it plays this list, otherwise a
                // manual advance of the cursor and a redraw.
                if (isPlaybackActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                int msgId;

                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msgId = R.string.audio_shuffle_is_on;
                }
                else
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msgId = R.string.audio_shuffle_is_off;
                }

                String shuffleMessage = getString(msgId);
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // off -> repeat one
                // repeat one -> repeat all
                // repeat all -> off

                String repeatMessage = "";
                // A missing playlist or repeat mode counts as OFF, so the first tap sets
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
                    case OFF:
                    {
                        // Repeat current song
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        repeatMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, repeatMessage);
                    }
                    break;

                    case ONE_TRACK:
                    {
                        // Repeat all songs
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        repeatMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, repeatMessage);
                    }
                    return;

                    case ALL_TRACKS:
                    {
                        // Repeat is off
                        repeatMode = Playlist.RepeatMode.OFF;
                        repeatMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, repeatMessage);
                    }
                    break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The context menu used the track index as item id, so it is read back here. An id of -1
        // belongs to no row and goes to super.
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId)
        {
            // Download and play is limited to remote, non-live items. The PendingIntent is handed
            // to the cache service so it can start playback of this track once the file is ready.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isRemote() && ! audioItem.trackType.isLiveStream())
                    {
                        int requestCode = IdGenerator.nextId();
                        PendingIntent pendingIntent = Podcast_1590133972_56d731435b.getPlayPendingIntent(this, playlist,
                                trackIndex, audioItem.title, requestCode);

                        if (pendingIntent != null)
                        {
                            // When the cache service is bound it is called directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY and the PendingIntent starts it.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
                                intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            Podcast_1590133972_56d731435b.getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Plain download is the same path as download and play, but without a play intent and
            // with AUTOPLAY false.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isRemote() && ! audioItem.trackType.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadAudio(audioItem.uri, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            case 13:
            {
                // Cancel needs the bound cache service; without it the choice does nothing.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            // Stream and play both go through playTrack, which sends a stored cache position as
            // SEEK_TO when the cache knows one.
            case 14:
            case 15:
            {
                playTrack(trackIndex);
                Podcast_1590133972_56d731435b.getEventKey();
                getActivityTitleForAnalytics();
            }
            break;

            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean rewound = false;
                    // Rewind of the playing track seeks the service to 0 and calls
                    // setItemPriority(uri, 0) on the cache. For other tracks only the cache call
                    // is made, and only with a bound cache service.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                    if (isCurrentTrack)
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setItemPriority(playlist.getUri(trackIndex), 0);
                        }

                        rewound = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setItemPriority(playlist.getUri(trackIndex), 0);
                            rewound = true;
                        }
                    }

                    // Rows are redrawn only when something was changed.
                    if (rewound)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 16:
            {
                // Pause and stop act only when the chosen row is the service's current track on
                // this list, so entries from a stale menu do nothing.
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            case 17:
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            // Share text comes from describeItem. When that is empty, "listening to" plus the
            // activity name is used. No chooser is started when there is no item or no playlist.
            case 4:
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    String msg = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            msg = describeItem(audioItem);

                            if (msg.length() == 0)
                            {
                                msg = getString(R.string.listening_to, AnalyticsUtils.getActivityName(this, activityId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
            }
            break;

            // The item is stored before showDialog(3), because onPrepareDialog for that dialog
            // reads pendingTrackItem to start the lookup.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;

            // Ringtone, notification and alarm entries each need their feature flag. The
            // write-settings grant is checked first, then setRingtoneWithPermission handles the
            // storage permission.
            case 1:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(1, trackIndex);
                    }
                }
            }
            break;

            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(2, trackIndex);
                    }
                }
            }
            break;

            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(3, trackIndex);
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true so the menu event stops here.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The RecyclerView and its layout manager are set up before any playlist work, because
        // refreshAdapter below and restoreListPosition need them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1590133972_56d731435b_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityId == -1)
        {
            activityId = AnalyticsUtils.getActivityId(this);
        }

        boolean gettingTrackInfo = false;
        // Track info, status and menu state come back from the bundle. A restored pendingTrackItem
        // marks an interrupted lookup.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key matches the one used in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = gettingTrackInfo || (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setStatusText(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();

        if (startingIntent != null)
        {
            // -1 when the extra is absent, which means no track auto-plays.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the playlist manager is already loading or expanding, no new request is made and
        // its broadcast delivers the list. On a fresh start expandability is computed, and a
        // running expansion restarts the refresh animation.
        if (Podcast_1590133972_56d731435b_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                // Check if the playlist is eligible for expansion
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1590133972_56d731435b_track_types, R.array.Podcast_1590133972_56d731435b_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast_1590133972_56d731435b_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // When no manager work is running, an expandable list is loaded from storage. maxAge
            // is 0 when a track info lookup or dialog was restored, and otherwise 24 * 60 * 60 *
            // 1000 = 86,400,000 ms, so a copy saved within the last day is reused.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1590133972_56d731435b_track_types, R.array.Podcast_1590133972_56d731435b_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge = gettingTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                // Load the playlist, and expand it if necessary
                loadPlaylistIfStale(maxAge);
            }
            else
            {
                // A non-expandable list is built straight from the resource arrays and shown at
                // once, with no service round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id must match the one used in expandPlaylist so both refer to the
                // same stored list.
                builder.id = "Podcast_1590133972_56d731435b/podcast_playlist_10";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Podcast_1590133972_56d731435b_track_files, R.array.Podcast_1590133972_56d731435b_track_titles, R.array.Podcast_1590133972_56d731435b_track_descriptions, R.array.Podcast_1590133972_56d731435b_track_types);
                tracksBuilder.playlistType = Playlist.PlaylistType.MANUAL;
                tracksBuilder.shuffleMode = getPlayOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.itemClassName = "com.soldedex.andapps21.Podcast_1590133972_56d731435b_Episode";
                playlist = tracksBuilder.build();
                refreshAdapter();
            }

        }

        // Volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            // The display rotation at creation is kept in lastRotation.
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // Dialogs are created once per id and reused until removeDialog. onPrepareDialog fills
        // them on each show.
        switch (id)
        {
            case 2:
            {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can find
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // Closing with OK or by cancelling clears showingTrackInfo, so a later
                            // save does not bring the dialog back.
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
            }
            break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the task and drops the pending item, and removing the dialog
                // makes the next showDialog(3) build a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When sharing is visible the share item is always shown in the toolbar with its icon.
        // Otherwise it is removed from the menu.
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem exists only while the refresh action is kept. A start that was deferred
        // earlier begins now that the item can be expanded.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressRunning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    /**
     * A running lookup is cancelled and references are dropped. Unbinding the service already
     * happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.preferences:
            {
                handled = true;
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            }
            break;

            case R.id.share:
            {
                handled = true;
                String msg = "";

                // While the service is active, the share text is its now-playing text, unless that
                // equals the "no track" string, followed by the playing item's uri. Otherwise the
                // current playlist item is described.
                if (audioService != null && audioService.isActive())
                {
                    String titleText = audioService.getNowPlayingText();

                    if (titleText != null && titleText.length() > 0 &&
                            ! titleText.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, titleText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        msg = describeItem(playlist.getCurrentItem());
                    }
                }

                // With nothing to describe, the text names this activity instead.
                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to, AnalyticsUtils.getActivityName(this, activityId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
            }
            break;

            case R.id.goto_current_track:
            {
                // Goto current track opens the episode screen only when the service plays this
                // list and has a current index. Otherwise a "no current track" toast is shown, and
                // either way the item counts as handled.
                boolean isCurrentList = false;

                if (playlist != null && audioService != null)
                {
                    isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();

                    if (isCurrentList && currentTrack != -1)
                    {
                        Intent intent = new Intent(this, Podcast_1590133972_56d731435b_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast_1590133972_56d731435b_PlaylistManager.setCurrentPlaylist(playlist);
                        handled = true;
                        startActivity(intent);
                    }
                }

                if (! handled)
                {
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    handled = true;
                }
            }
            break;

            case R.id.refresh:
            {
                handled = true;
                // The scroll position is saved first so that refreshAdapter returns to it once the
                // expanded list arrives.
                saveListState();
                expandPlaylist();
                Podcast_1590133972_56d731435b.getEventKey();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.stop:
            {
                handled = true;
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            break;


            // The repeat menu items need a playlist. They pass a null message, so no toast is
            // shown.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
            }
            break;
        }

        // Unhandled items fall through to the base activity.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving here keeps the scroll row and playback fields current whenever the screen leaves
        // the foreground.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // The dialog is filled only while showingTrackInfo is true and its view exists.
                // Each section below shows its heading, divider and text only when its field is
                // non-empty and hides all three otherwise, so empty headings never appear.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = null;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        // A missing or empty title shows the "no title" string instead of a blank
                        // line.
                        String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);

                        textView.setText(titleText);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // The saved scroll offset is applied in a posted runnable, after
                                // the new text has been laid out. Scrolling before layout would be
                                // limited by the old content height.
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null)
                        {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
            {
                AudioItem audioItem = pendingTrackItem;

                // Dialog 3 starts the lookup. Live streams go to StreamInfoTask, except for a url
                // equal to lastBadUrl, which shows the dialog at once with empty metadata.
                if (audioItem != null)
                {
                    if (audioItem.trackType.isLiveStream())
                    {
                        if (isNewUrl(audioItem.uri))
                        {
                            pendingTrackItem = audioItem;
                            StreamInfoTask.DownloadListener callback = new Podcast_1590133972_56d731435b_StreamInfoDownloadListener(this, audioItem);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfoDialog(audioItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        // Other items go to AssetInfoTask when they are assets and to HttpInfoTask
                        // otherwise. The listener receives this activity and the item.
                        pendingTrackItem = audioItem;
                        InfoListener callback = new Podcast_1590133972_56d731435b_TrackInfoLoadListener(this, audioItem);

                        if (audioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            String fileName = audioItem.uri;
                            String playlistDirectory = playlist.folder;

                            // An empty folder counts as no folder. For example, folder "audio" and
                            // uri "ep1.mp3" open the asset "audio/ep1.mp3".
                            if (playlistDirectory != null && ! "".equals(playlistDirectory))
                            {
                                fileName = playlistDirectory + "/" + fileName;
                            }

                            try
                            {
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // When the asset cannot be opened, the lookup state is cleared and
                                // a runnable posted to mainHandler shows what the item itself
                                // provides.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Podcast_1590133972_56d731435b_ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            HttpInfoTask task = new HttpInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // Without a pending item, for example after recreation dropped it, a posted
                    // error runnable handles the empty progress dialog.
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Podcast_1590133972_56d731435b_TrackInfoErrorRunnable(this));
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null)
        {
            // The goto item is visible only under the same rule that onOptionsItemSelected
            // applies. supportInvalidateOptionsMenu calls in the connection and receivers rerun
            // this check.
            boolean showItem = false;

            if (playlist != null && audioService != null)
            {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                if (isCurrentList && currentTrack != -1)
                {
                    showItem = true;
                }
            }

            item.setVisible(showItem);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            // Request codes 1 to 3 are the ringtone types passed by setRingtoneWithPermission.
            // Only a first result of PERMISSION_GRANTED sets the sound.
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }

        // Pending state is cleared after every result, granted, denied or unknown.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable lists, the manager's persisted status decides the refresh: EXPANDED
        // re-expands from resources, and SAVED reloads unless the stored copy is under a day old.
        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast_1590133972_56d731435b_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is written only when non-null, so onCreate reads null, meaning no lookup,
        // otherwise.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            // The live scroll offset of an open dialog is captured, so the description reopens at
            // the same place.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The play mode comes from the podcast preferences on each start.
        playMode = PodcastPreferences.getPlayMode(this);

        // Binding is skipped while bound or already binding. The START intent with player type 2
        // creates the service if needed.
        if (! serviceBound && ! serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.soldedex.andapps21.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT, on the first start of
        // a cycle. When it is still bound, its current file is switched and this screen's cache
        // file preloaded, as the connection does on connect.
        if (! cacheBound && ! cacheStarted)
        {
            cacheStarted = true;
            Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        {
            if (cacheBound && cacheService != null)
            {
                cacheService.switchCurrentFile("audio_cache.dat");
                cacheService.preloadCache("Podcast_1590133972_56d731435b_cache.dat");
            }
        }

        // Each receiver listens on the in-process LocalBroadcastManager with the default category
        // and only for the actions its onReceive handles.
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soldedex.andapps21.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && ! Podcast_1590133972_56d731435b_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter drops its cache reference before the cache service is unbound, so rows never
        // read from a released service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            adapter.setCacheSnapshot(null);
        }

        // requestSave gets the cache service before the field is nulled below.
        AudioCacheService.requestSave(this, cacheService);

        // Unbinding resets both flags, so the next onStart binds and starts the cache service
        // again.
        if (cacheBound || cacheStarted)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are dropped and the refresh animation stops, leaving nothing to touch a view
        // that may not survive until the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no colour was found, and the previous value is kept.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private int lastRotation = -1;
    /**
     * Both are -1 when no ringtone request is pending. They are set together and cleared together.
     */
    private int pendingTrackIndex = -1;
    private int pendingRingtoneType = -1;
    /**
     * STREAM until onStart reads the preference.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private Toast toast = null;

    private int sentinelValueA = -536870913;
    private int sentinelValueB = -536870913;

    /**
     * serviceBound follows the audio connection callbacks, while serviceBinding covers the time
     * between bindService and onServiceConnected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean cacheStarted;

    /**
     * With these three false, the ringtone, notification and alarm context actions do nothing.
     * Share is on, both in the context menu and in the toolbar.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private boolean blinkOn = false;

    /**
     * Null until the options menu keeps the refresh item, and again whenever that item is removed.
     */
    private MenuItem refreshItem;

    /**
     * Created during construction, so it posts to the thread that built the activity.
     */
    private final Handler mainHandler = new Handler();

    // Toggles the visibility of the current time display
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each tick applies the current flag and then flips it. Starting from false, the
                // first tick hides the time, the second shows it, and so on.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = ! blinkOn;
            }
        }
    });

    /**
     * Polls the service for its position and writes it to the seek bar and time text. It reposts
     * itself on the seek bar every 1000 ms while the service is playing and stops once it is not.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 means no position is known, and the time text shows "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMilliseconds(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Podcast_1590133972_56d731435b.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.soldedex.andapps21.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every audio broadcast is ignored unless the service plays this screen's list, so
            // other lists cannot change these rows or the seek bar.
            if (! isPlaybackActive())
            {
                return;
            }

            // A state change only redraws the rows, which read the state from the shared playlist.
            if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
                int playerType = intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts update the seek bar and time text only while a seek bar is
                // attached.
                if (seekBar != null)
                {
                    int currentTime = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.formatMilliseconds(currentTime));
                }
            }
            else if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");

                // Playback errors replace the status text, which is then saved across recreation.
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A status change redraws every row, since any item's cache badge may have changed.
            if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String audioItemUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");

                if (audioItemUri != null && audioItemUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        int position = playlist.indexOfUri(audioItemUri);

                        if (position != -1)
                        {
                        }
                    }
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action))
            {
                String audioItemUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");

                // The deletion toast appears only for uris found in this playlist, so deletions
                // made for other lists stay silent.
                if (audioItemUri != null && audioItemUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        int position = playlist.indexOfUri(audioItemUri);

                        if (position != -1)
                        {
                            Toast.makeText(Podcast_1590133972_56d731435b.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");

                // Only the shared cache file and this screen's own cache file trigger a new sync.
                // The previous sync is cancelled before a new one starts.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1590133972_56d731435b_cache.dat")))
                {
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.cancel(true);
                    }

                    cacheSyncTask = new CacheSyncTask();

                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");

                // Cache errors with text show it in a long toast. Null or empty messages are
                // ignored.
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast_1590133972_56d731435b.this, errorMessage, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // PLAYLIST_LOADED adopts the stored list with repeat off and the current play order,
            // syncs it into the service, redraws, saves it and refreshes the menu.
            if ("com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean currentListPlaying = false;

                // This is decided before playlist is replaced below, because isSamePlaylist must
                // compare against the list the activity held until now. A service with no playlist
                // at all also counts, so it is given the new list.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    // The service plays this activity's list, so it gets the new one as well
                    currentListPlaying = true;
                }

                // Repeat mode and play order are fixed before the loaded list replaces the field.
                Playlist.RepeatMode repeatMode = getRepeatModeOff();
                Playlist.ShuffleMode playOrder = getPlayOrder();

                Playlist loadedPlaylist = Podcast_1590133972_56d731435b_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded list is saved straight away, which refreshes the stored copy's
                    // age used by later load requests.
                    savePlaylist();

                    // Handing the list to the service again here also covers a service that had no
                    // list, which syncServicePlaylist only reaches when it is bound.
                    if (currentListPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean currentListPlaying = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    // The service plays this activity's list, so it gets the new one as well
                    currentListPlaying = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeOff();
                Playlist.ShuffleMode playOrder = getPlayOrder();

                Playlist loadedPlaylist = Podcast_1590133972_56d731435b_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (currentListPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();
            }
            else if ("com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString =
                        intent.getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // The status arrives as an enum constant name. Only ERROR_EXPANDING needs
                    // action here, stopping the refresh animation so it cannot spin forever.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service, and get() is called on it to reach
            // the service instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist currentList = null;

                // A service already holding a non-empty list is adopted only when it is the same
                // list. Then the service's instance replaces the field so both share one index and
                // state. A service holding a different list keeps it.
                if ((currentList = audioService.getPlaylist()) != null && currentList.size() != 0)
                {
                    if (playlist.isSamePlaylist(currentList))
                    {
                        // The service already plays this list; use its instance
                        playlist = currentList;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentList);
                        }
                    }
                }
                else
                {
                    // A service with no list, or an empty one, gets this screen's list and becomes
                    // active.
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                if (cacheSyncTask != null)
                {
                    cacheSyncTask.cancel(true);
                }

                // The cache states are resynced now that the current item and playback state are
                // known.
                cacheSyncTask = new CacheSyncTask();

                if (cacheSyncTask != null)
                {
                    cacheSyncTask.execute();
                }

                // As in refreshAdapter, a requested track plays only on a stopped service or one
                // paused on another list. It wins over autoPlayFirst, and both are consumed so they
                // fire only once.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else
                {
                    if (autoPlayFirst)
                    {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }

            // The menu is rebuilt so onPrepareOptionsMenu can show or hide goto current track.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag changes. audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // On connect, the shared cache file becomes the current one and this screen's cache
            // file is preloaded. Its LOADED broadcast later starts another sync.
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Podcast_1590133972_56d731435b_cache.dat");

            if (audioService != null && playlist != null)
            {
                // The service is made active again only when it is playing this list.
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.setActive(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                // The adapter gets the cache service so rows can show download states, followed by
                // a fresh sync.
                adapter.setCacheSnapshot(cacheService);
            }

            if (cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
            }

            cacheSyncTask = new CacheSyncTask();

            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // On disconnect, the cached snapshot is dropped and the adapter loses its cache
            // reference, so rows stop reading from the lost service.
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object... params)
        {
            // Runs on a worker thread and reads the activity's fields directly. A local copy of
            // the cache service is taken once at the start, and the loop stops early when
            // cancelled.
            AudioCacheService cacheService = Podcast_1590133972_56d731435b.this.cacheService;
            boolean dataChanged = false;

            if (playlist != null && cacheService != null)
            {
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean storageWritable = StorageUtils.isStorageWritable();
                String audioItemUri;

                if (audioService != null)
                {
                    boolean playingListMatches = false;
                    playingListMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, the empty item is compared against, so
                    // no row counts as current.
                    AudioItem currentItem = playingListMatches ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int k = 0; k < count && ! isCancelled(); k++)
                    {
                        AudioItem audioItem = playlist.getItem(k);
                        if (audioItem != null)
                        {
                            audioItemUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameItem(currentItem);

                            if (cacheService.containsItem(audioItemUri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(audioItemUri);

                                // A retained item whose file is gone, or whose storage is
                                // unavailable, loses its retained flag.
                                if (cacheItem.retained)
                                {
                                    boolean alreadyDeleted = true;

                                    if (storageAvailable &&
                                            cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getLocalPath(cacheItem.fileName)).exists())
                                    {
                                        alreadyDeleted = false;
                                    }

                                    if (alreadyDeleted)
                                    {
                                        cacheService.setItemRetained(audioItemUri, false);
                                        dataChanged = true;
                                    }
                                }
                                else
                                {
                                    // A downloaded item that is not retained becomes NONE when its
                                    // file is missing, and retained when the file exists. Either
                                    // way the rows need a redraw.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        boolean deleted = true;

                                        if (storageAvailable &&
                                                cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(cacheService.getLocalPath(cacheItem.fileName)).exists())
                                        {
                                            deleted = false;
                                        }

                                        if (deleted)
                                        {
                                            cacheService.setItemStatus(audioItemUri, CacheItem.CacheStatus.NONE);
                                        }
                                        else
                                        {
                                            cacheService.setItemRetained(audioItemUri, true);
                                        }

                                        dataChanged = true;
                                    }
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                // With writable storage, queued remote non-live items are asked to
                                // download again.
                                if (storageWritable && cacheStatus == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (audioItem.isRemote() && ! audioItem.trackType.isLiveStream())
                                    {
                                        cacheService.downloadAudio(audioItem.uri, false);
                                    }
                                }
                                else if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING)
                                {
                                    if (! playingListMatches || ! isCurrentTrack)
                                    {
                                        cacheService.setItemStatus(audioItemUri, CacheItem.CacheStatus.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (playingListMatches && isCurrentTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setItemStatus(audioItemUri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(audioItemUri, CacheItem.CacheStatus.PLAYING);
                                    }

                                    dataChanged = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setItemStatus(audioItemUri, CacheItem.CacheStatus.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                    // audioService == null
                {
                    // Without the service, only the file checks run. Each continue skips items
                    // that needed no change, so dataChanged is set only when an entry was updated.
                    int count = playlist.size();

                    for (int k = 0; k < count && ! isCancelled(); k++)
                    {
                        AudioItem audioItem = playlist.getItem(k);
                        if (audioItem != null)
                        {
                            audioItemUri = audioItem.uri;

                            if (cacheService.containsItem(audioItemUri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(audioItemUri);

                                if (cacheItem.retained)
                                {
                                    boolean alreadyDeleted = true;

                                    if (storageAvailable &&
                                            cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getLocalPath(cacheItem.fileName)).exists())
                                    {
                                        alreadyDeleted = false;
                                    }

                                    if (alreadyDeleted)
                                    {
                                        cacheService.setItemRetained(audioItemUri, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        boolean deleted = false;

                                        if (storageAvailable &&
                                                cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(cacheService.getLocalPath(cacheItem.fileName)).exists())
                                        {
                                            deleted = false;
                                        }
                                        else
                                        {
                                            deleted = true;
                                        }

                                        if (deleted)
                                        {
                                            cacheService.setItemStatus(audioItemUri, CacheItem.CacheStatus.NONE);
                                        }
                                        else
                                        {
                                            cacheService.setItemRetained(audioItemUri, true);
                                        }
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }

                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (playlist != null)
                {
                    // No cache service
                }
            }

            // The result is boxed so onPostExecute can read it from the Object parameter.
            return Boolean.valueOf(dataChanged);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Runs on the UI thread. Rows are redrawn only when this run changed data and was not
            // cancelled by a newer sync.
            Boolean dataChanged = (Boolean) result;

            if (! isCancelled() && dataChanged)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
