/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * stop, download, cancel, delete and share it. In onStart the activity binds to two services, the
 * audio player and the download cache, and it unbinds from both in onStop. While either connection
 * is missing, most actions send explicit intents to that service instead, or do nothing. Playback
 * state reaches the screen in two ways: by polling the bound player (updateSeekBar,
 * syncWithService and a one-second progress runnable) and through three local broadcast receivers
 * for player, downloader and cache events. trackIndex names the shown episode inside playlist, and
 * apart from state restore in onCreate it changes only in loadTrack.
 */
package com.soldedex.andapps21;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast_1589786886_675ba1de0a_Episode extends com.soldedex.andapps21.AndromoActivity {

    /**
     * Gates the download entries of the context menu and all three cache entries of the options
     * menu. It is never reassigned here, so in practice those entries depend only on the cache
     * state.
     */
    private static boolean downloadsEnabled = true;

	/**
	 * Item ids for the play controls' context menu. onContextItemSelected switches on them, and
	 * addMenuItem uses them to skip entries already present.
	 */
	protected static final int CONTEXT_MENU_AUTOPLAY = 11;
	protected static final int CONTEXT_MENU_DOWNLOAD = 12;
	protected static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	protected static final int CONTEXT_MENU_STREAM = 14;
	protected static final int CONTEXT_MENU_PLAY = 15;
	protected static final int CONTEXT_MENU_PAUSE = 16;
	protected static final int CONTEXT_MENU_STOP_PLAYING = 17;
	protected static final int CONTEXT_MENU_REWIND = 18;
	protected static final int CONTEXT_MENU_DELETE = 19;
	
	// decides whether the parent activity can be navigated to
	private static com.soldedex.andapps21.AndromoActivity.ParentChecker navigationHelper = new com.soldedex.andapps21.AndromoActivity.ParentChecker();
	
    // id used to look up this screen's name
	int activityId = -1;

 	// data model fields
	private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item as an always-shown action with its own
     * icon. When false, it removes the item from the menu.
     */
    private boolean showShareItem = true;

	/**
	 * Can be replaced by the audio service's own copy when both describe the same list, so state
	 * read from it may reflect what the service is currently playing.
	 */
	private Playlist playlist;
	/**
	 * Only a starting value. onStart overwrites it from PodcastPreferences each time the screen
	 * becomes visible, and the play button and the Play context entry pass it to playWithMode.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	// Android Handler object, helps to post on UI thread
	private final Handler handler = new Handler();

	// UI fields (initialized when needed)
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem, cancelDownloadItem, deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView totalTimeText, currentTimeText, statusText;
	private ImageButton playButton, pauseButton;
	private View controlsView;

    /**
     * Set only by onToolbarSwatchReady, and only for non-white swatches.
     */
    private int toolbarColor; // in case we need to refresh toolbar background
    private int themeColor = 0xdfffffff; // start with white overlay

	
	// color controls' UI elements using specified color
	@SuppressWarnings("deprecation")
    private void applyToolbarColor(int foundColor) {
        // White means no usable swatch, so the text color comes from the toolbar theme attribute.
        // If that attribute is not found (id 0), themeColor keeps its previous value, which starts
        // as the translucent white.
        if (foundColor == Color.WHITE) {
            // default icon color if toolbar is white
            int themeColorResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeColorResId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeColorResId);
                foundColor = ThemeUtils.getTextColor(themedContext);
                themeColor = foundColor;
            }
        } else {
            themeColor = foundColor;
        }

        // Each control is looked up and null-checked separately, because the layout may not
        // contain all of them. SRC_IN replaces the icon colors with themeColor while keeping their
        // shape, and the same color is applied to the five text views below.
        ImageView play = (ImageView)findViewById(R.id.play);
    	if (play != null) {
    	    play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	ImageView pause = (ImageView)findViewById(R.id.pause);
    	if (pause != null) {
    	    pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    	}
    	
        TextView currentTime = (TextView)findViewById(R.id.time_current);
    	if (currentTime != null) {
    		currentTime.setTextColor(themeColor);
    	}
    	
    	TextView statusText = (TextView)findViewById(R.id.status_text);
    	if (statusText != null) {
    		statusText.setTextColor(themeColor);
    	}
    	
    	TextView totalTime = (TextView)findViewById(R.id.time_total);
    	if (totalTime != null) {
    		totalTime.setTextColor(themeColor);
    	}

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(themeColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(themeColor);
        }
	}
	
	@Override
    protected void setContentView() {
		this.setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * These receivers exist only between onStart and onStop. onStop unregisters them and sets them
     * to null, so the next onStart registers fresh ones.
     */
    private AudioServiceReceiver audioReceiver;
	/**
	 * Set to true as soon as a bind is requested and cleared only in onStop. Together with
	 * audioServiceBound, it keeps onStart from requesting a second bind.
	 */
	private boolean audioServiceBinding;
    private boolean audioServiceBound;
    /**
     * Holds a value only while connected. Its uses go through null checks or through
     * isCurrentTrackActive and isPlaylistActive, which both return false when it is null.
     */
    private com.soldedex.andapps21.AudioService audioService;
    /**
     * On connect, this reconciles the activity's playlist with the one the service already holds,
     * which may belong to another screen.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
	        // The binder carries a reference to the service. If that reference yields null, the
	        // method returns before anything is marked as bound.
	        ServiceBinder binder = (ServiceBinder)serviceBinder;
	        audioService = (AudioService) binder.serviceReference.get();
	        if (audioService == null) {
                return;
            }
	        audioServiceBound = true;
	        // Now that the service is reachable, the slider can show its real duration and
	        // position.
	        updateSeekBar();
	        if (playlist != null) {
	        	// our playlist is set
	        	// make sure the service's playlist is the same and act on it
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. A service with no playlist or an empty one takes ours. A
                // service with the same list has its copy adopted here. A service holding a
                // different list that is idle takes ours. If it is Preparing, Playing or Paused on
                // another list, neither side changes.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                	// if the service doesn't have a playlist,
                	// connect our activity's playlist to the service
                	audioService.setPlaylist(playlist);
                    // The same value 2 is sent as PLAYER_TYPE in every play intent here, and
                    // AudioServiceReceiver ignores state changes that carry any other type.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // same playlist: adopt the service's copy with its current state
                    playlist = servicePlaylist;
                }
                else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    // the service is idle, so hand it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so the go-to-current-track item reflects the
                // reconciled playlist.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // Restarts the paused-time blink only when the service is paused on exactly
                    // this episode. The item comparison guards against an index that matches while
                    // the items differ.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                }
	        }
	        else {
	        	// our playlist is not set
	        	// copy service playlist and update our playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no local playlist, the screen borrows the service's list. This happens only
                // when the player type is 2 and the owner class name equals this class name or
                // contains classNameFragment. The service's current index then becomes the shown
                // track.
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        // we don't want to reuse playlist from other activities!!!
                        String activityClassName = getClass().getName();
                        if (activityClassName.equals(servicePlaylist.ownerClassName) || activityClassName.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
	        }
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears only the bound flag and the reference. audioServiceBinding keeps its value
			// until onStop.
			audioServiceBound = false;
            audioService = null;
		}
    };
	
    /**
     * The slider's progress is in milliseconds and becomes the position playback starts from. The
     * method returns 0 when the layout has no slider.
     */
    private int getSeekPosition() {
        if (this.getSeekBar() != null) {
        	return this.seekBar.getProgress();
        }
        return 0;
    }
    
	/**
	 * Starting the service before binding keeps it running after onStop unbinds. If it is already
	 * bound, no connection callback will follow, so the slider is refreshed here directly instead.
	 */
	private void startAndBindAudio(Intent audioIntent) {
	    this.startService(audioIntent);
        if (!this.audioServiceBound) {
            this.audioServiceBinding = true;
            this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
        	this.updateSeekBar();
        }
	}

	/**
	 * Chooses how to play the shown episode, in a fixed order. Local files and assets play at
	 * once. Live streams and non-remote items stop here. Remote items need the cache service, and
	 * a stored copy wins over the mode. Only then does STREAM stream directly, while any other
	 * mode queues a download whose completion starts playback.
	 */
	private void playWithMode(PlayMode mode) {
		// If setCurrentIndex reports failure, nothing is sent and the service is left untouched.
		if (this.playlist == null || !this.playlist.setCurrentIndex(this.trackIndex)) {
			return;
		}
		// Giving the service this playlist first means the TRACK_INDEX in the intent below refers
		// to this list.
		if (this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 2;
			this.audioService.setActive(true);
		}
		AudioItem currentItem = this.playlist.getItem(this.trackIndex);
		if (currentItem == null) {
			return;
		}
		// Local and asset items skip all cache checks.
		if (currentItem.isLocalFile() || currentItem.isAsset()) {
			// local files are played directly
			Intent audioIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", this.trackIndex);
			audioIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
			int seekPosition = this.getSeekPosition();
			audioIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPosition);
			if (this.audioCacheService != null) {
				this.audioCacheService.setItemPriority(currentItem.uri, seekPosition);
			}
			this.showCacheStatus(CacheItem.CacheStatus.PLAYING);
			this.startAndBindAudio(audioIntent);
			return;
		}
		// Past this point, only remote items that are not live streams continue.
		if (currentItem.isLiveStream() || !currentItem.isRemote()) {
			return;
		}
		// Without the cache service, remote playback only shows a toast. The user has to try again
		// once the connection arrives.
		if (this.audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		// A stored copy is played whatever the mode, so STREAM never re-streams a file that is
		// already downloaded.
		if (this.audioCacheService.hasLocalFile(currentItem.uri)) {
			// already downloaded, play the cached file
			Intent audioIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", this.trackIndex);
			audioIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
			int seekPosition = this.getSeekPosition();
			audioIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPosition);
			this.audioCacheService.setItemPriority(currentItem.uri, seekPosition);
			// The status shows STREAMING only when the service's current item is this file and it
			// reports streaming; otherwise it shows PLAYING.
			this.showCacheStatus(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
			this.startAndBindAudio(audioIntent);
			return;
		}
		// Direct streaming is used only when the item is not stored and the mode is STREAM.
		if (mode == PlayMode.STREAM) {
			Intent audioIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", this.trackIndex);
			audioIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
			int seekPosition = this.getSeekPosition();
			audioIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPosition);
			this.audioCacheService.setItemPriority(currentItem.uri, seekPosition);
			// This is the reverse of the choice for a stored copy: PLAYING only when the service
			// is already playing this file from the cache, otherwise STREAMING.
			this.showCacheStatus(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingCached() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
			this.startAndBindAudio(audioIntent);
			return;
		}
		// In the non-stream modes, an item not yet stored is downloaded first. The audio service is
		// started by the list screen's play PendingIntent once the download is done.
		if (this.canDownload(currentItem.uri)) {
			// download first, playback starts when the download is done
			String fileUrl = currentItem.uri;
			// An empty URL, or canDownload returning false, ends the method with no feedback to
			// the user.
			if (fileUrl != null && fileUrl.length() > 0) {
				if (StorageUtils.isExternalStorageAvailable()) {
					this.audioCacheService.setItemPriority(currentItem.uri, this.getSeekPosition());
					// A fresh request code from IdGenerator keeps this PendingIntent apart from
					// those made for earlier downloads.
					PendingIntent playIntent = Podcast_1589786886_675ba1de0a.createPlayPendingIntent(this, this.playlist, this.trackIndex, currentItem.title, IdGenerator.nextId());
					// A false return from startDownload is reported to the user as a toast.
					if (!this.audioCacheService.startDownload(fileUrl, false, true, playIntent)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
				// Reached only when the URL is set but external storage is unavailable.
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Acts only when the service is on this episode of this playlist. The cache item is marked
	 * PAUSED as the PAUSE intent is sent, so the cache status matches the player.
	 */
	private void pausePlayback() {
		if (this.isCurrentTrackActive()) {
			if (this.audioCacheService != null) {
				this.audioCacheService.setItemStatus(this.getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}
			this.startService(new Intent("com.soldedex.andapps21.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
		}
	}
	
	/**
	 * Null until cacheConnection connects, and null again after onStop. While it is null, download
	 * and delete fall back to explicit intents, and cancel does nothing.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBinding;
	private boolean cacheServiceBound;
    /**
     * On connect, the connection selects the shared cache file and preloads this podcast's own
     * cache file, then refreshes the status line, the slider and the menu.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
    	        // onStart repeats these two calls when the service is already bound, so the same
    	        // files stay selected on every start.
    	        audioCacheService.switchCurrentFile("audio_cache.dat");
    	        audioCacheService.preloadCache("Podcast_1589786886_675ba1de0a_cache.dat");
    	        if (playlist != null) {
        			AudioItem currentItem = playlist.getItem(trackIndex);
        			if (currentItem != null) {
	    	    		String currentFile = currentItem.uri;
	    	    		refreshCacheStatus(currentFile);
	    	    		// When the service is playing this episode, updateSeekBar shows its live
	    	    		// position. The saved cache position is restored only otherwise.
	    	    		boolean restoreProgress = !isCurrentTrackActive();
	    	    		if (restoreProgress) {
	        	    		restoreSeekPosition(currentItem.uri);
	    	    		}
        			}
        	        updateMenuItems();    	        	
    	        }
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
            audioCacheService = null;
		}
    };

    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
	
	private LocalBroadcastManager broadcastManager;

    /**
     * A white swatch color is ignored so the backgrounds keep their layout colors. The text color
     * always goes to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;

            // The controls bar and the episode header both take the swatch, so they match the
            // toolbar color.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receivers are registered through this manager in onStart, so they only get
        // broadcasts sent inside the app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1589786886_675ba1de0a_activity_title);

        // if control buttons are in ViewStub, inflate them
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps whatever id the inflated root declares, instead of overriding it with
            // another id.
            controlsStub.setInflatedId(android.view.View.NO_ID);
            View inflatedControls = controlsStub.inflate();
            if (inflatedControls == null) {
                // hide the stub if nothing was inflated
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play button, the pause button and the controls container all open the same context
        // menu on long press. updatePlayPauseButtons later switches the container's click listener
        // between play and pause.
        if (this.playButton == null) {
    		this.playButton = (ImageButton)this.findViewById(R.id.play);
    	}
    	if (this.playButton != null) {
    		this.playButton.setOnClickListener(this.playListener);
    		registerForContextMenu(this.playButton);
    	}
    	if (this.pauseButton == null) {
    		this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    	}
    	if (this.pauseButton != null) {
    		this.pauseButton.setOnClickListener(this.pauseListener);
    		registerForContextMenu(this.pauseButton);
    	}

       	if (this.controlsView == null) {
    		this.controlsView = this.findViewById(R.id.buttons);
    	}
    	if (this.controlsView != null) {
    		registerForContextMenu(this.controlsView);
    	}

		if (this.activityId == -1) {
		    // Looked up once per instance. loadTrack later reads the screen name through this id.
		    this.activityId = AnalyticsUtils.getActivityId(this, "com.soldedex.andapps21.Podcast_1589786886_675ba1de0a");
		}

        // The restored index is loaded here only if a playlist already exists. Otherwise onStart
        // fetches the playlist and then loads this index.
        if (savedInstanceState != null) {
    		this.trackIndex = savedInstanceState.getInt("Track");
    		if (this.playlist != null && this.trackIndex != -1) {
	    		this.loadTrack(this.trackIndex);	    		
    		}
    	}

        if (this.playlist != null && this.trackIndex == -1) {
           // extras and data as alternatives to savedInstanceState to pass track number in
	       Intent intent = getIntent();
	       if (intent != null) {
	    	   int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	           this.playlist = Podcast_1589786886_675ba1de0a_PlaylistManager.getCurrentPlaylist();
	           this.loadTrack(newTrackIndex);
	       }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is loaded into contentAdLayout here and again in onDelayedAdLoad.
        AdLoader.loadContentAd(this, adLayout);

        // The hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        // White stands for "no swatch yet", so the controls start in the toolbar theme's text
        // color.
        applyToolbarColor(Color.WHITE);
    }
	
	/**
	 * Uses the playMode that onStart last read from the preferences.
	 */
	private PlayClickListener playListener  = new PlayClickListener();
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playWithMode(playMode);
			getActivityTitleForAnalytics();
		}
	}

	private PauseClickListener pauseListener  = new PauseClickListener();
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

   	@Override
   	public void onSaveInstanceState(Bundle outState) {
   	   super.onSaveInstanceState(outState);
   	   // Stored under "Track", the same key onCreate reads back.
   	   outState.putInt("Track", this.trackIndex);
   	}

   	@Override
   	protected void onRestoreInstanceState(Bundle savedInstanceState) {
   	   super.onRestoreInstanceState(savedInstanceState);
   	}

   	/**
   	 * Each entry is added only if its id is not already in the menu, so no entry appears twice.
   	 */
   	private static void addMenuItem(ContextMenu contextMenu, int id, int resourceId) {
        if (contextMenu.findItem(id) == null) {
        	contextMenu.add(Menu.NONE, id, Menu.NONE, resourceId);
        }
   	}
   	
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(contextMenu, v, menuInfo);

        if (contextMenu == null) {
        	return;
        }

        // if play view/button is clicked, fill in its context menu
    	contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

    	// Every entry needs both the cache service and the playlist. Without either one, the menu
    	// shows only its header.
    	if (this.audioCacheService != null && this.playlist != null) {
    		AudioItem currentItem = this.playlist.getItem(this.trackIndex);
    		// This branch covers a remote episode that is not stored yet. It offers download and
    		// download-and-play if canDownload allows them, cancel while the item is queued or
    		// downloading, stream unless the cache is already handling the file, and pause or stop
    		// when the service is on this episode.
    		if (currentItem != null && currentItem.isRemote() && !this.audioCacheService.hasLocalFile(this.getCurrentFile())) {
    			// download options if file is not downloaded
    			if (downloadsEnabled && canDownload(this.getCurrentFile())) {
    				addMenuItem(contextMenu, CONTEXT_MENU_AUTOPLAY, R.string.audio_context_menu_download_and_play);
    				addMenuItem(contextMenu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
    			}

    			if (isQueuedOrDownloading(this.getCurrentFile())) {
    				addMenuItem(contextMenu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
    			}

    			// Streaming is hidden for STREAMING, DOWNLOADING, DOWNLOADED, PLAYING and PAUSED.
    			// A QUEUED or NONE item can still be streamed.
    			boolean canStream = true;
    			CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
    			String fileUrl = this.getCurrentFile();
    			if (this.audioCacheService != null) {
    				status = this.audioCacheService.getItemStatus(fileUrl);
    				switch (status) {
    					case STREAMING:
    					case DOWNLOADING:
    					case DOWNLOADED:
    					case PLAYING:
    					case PAUSED:
    						canStream = false;
    						break;
    				}
    			}

    			if (canStream) {
    				addMenuItem(contextMenu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
    			}

    			// When isCurrentTrackActive is true, audioService is known to be non-null, so the
    			// calls below cannot see a null service.
    			if (this.isCurrentTrackActive()) {
    				if (this.audioService.isPlaying()) {
    					addMenuItem(contextMenu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
    				}
    			}

    			if (this.isCurrentTrackActive()) {
    				if (this.audioService.isPlaying() || this.audioService.isPaused()) {
    					addMenuItem(contextMenu, CONTEXT_MENU_STOP_PLAYING, R.string.audio_context_menu_stop);
    				}
    			}
    		}
    		else if (this.audioService == null) {
    			// audio service is not bound yet
    			if (!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
    				// Here the service is null, so isCurrentTrackActive is false and the first
    				// operand is true. Play is therefore always offered, and audioService is never
    				// touched.
    				addMenuItem(contextMenu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
    			}
    		}
    		else {
    			// normal case when audio service is bound and playlist is set
    			if (!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
    				addMenuItem(contextMenu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
    			}

    			if (this.isCurrentTrackActive()) {
    				if (this.audioService.isPlaying()) {
    					addMenuItem(contextMenu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
    				}
    			}

    			if (this.isCurrentTrackActive()) {
    				if (this.audioService.isPlaying() || this.audioService.isPaused()) {
    					addMenuItem(contextMenu, CONTEXT_MENU_STOP_PLAYING, R.string.audio_context_menu_stop);
    				}
    			}
    		}

    		if (this.seekBar != null && this.seekBar.getProgress() > 0) {
    			// rewinding only makes sense past the start
    			addMenuItem(contextMenu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
    		}

    		// Delete is offered for any stored copy, whichever branch ran above.
    		if (this.audioCacheService.hasLocalFile(this.getCurrentFile())) {
    			addMenuItem(contextMenu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
    		}
    	}
    }
    
    // handle button's context menu selection
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// PLAY, STREAM and a successful AUTOPLAY break out of the switch to reach the trailing
    	// analytics call. The other handled entries return true directly.
    	switch (item.getItemId()) {
	    	case CONTEXT_MENU_PLAY: {
	    		playWithMode(playMode);
    			break;
	    	}
	    	case CONTEXT_MENU_STREAM: {
	    		playWithMode(PlayMode.STREAM);
    			break;
	    	}
    		// Each request gets a fresh request code. The pending intent plays this track once
    		// the download finishes. Without a bound cache service, the same request is sent as a
    		// DOWNLOAD intent with the autoplay extras.
    		case CONTEXT_MENU_AUTOPLAY:
    			if (this.playlist != null) {
	    			AudioItem currentItem = this.playlist.getItem(this.trackIndex);
	    			if (currentItem != null) {
	        			// The request code is drawn before the branch, so both the direct call and
	        			// the intent fallback carry the same play intent.
	        			int requestCode = IdGenerator.nextId();
	        			PendingIntent playIntent = Podcast_1589786886_675ba1de0a.createPlayPendingIntent(this, this.playlist, this.trackIndex, currentItem.title, requestCode);
	    	    		if (this.audioCacheService != null) {
	    	    			this.audioCacheService.startDownload(this.getCurrentFile(), false, true, playIntent);
	    	    		}
	    	    		else {
	    	    		    Intent audioIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	    	    			audioIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", this.getCurrentFile());
	    	    			audioIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
	    	    			audioIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", playIntent);
	    	            	this.startService(audioIntent);
	    	    		}
	    	    		break;
	    			}
    			}
    			// Reached when the playlist or the item is missing. Nothing is downloaded in that
    			// case.
    			return true;
    		case CONTEXT_MENU_DOWNLOAD:
            	if (this.audioCacheService != null) {
	    			// Download only. The intent fallback below sets AUTOPLAY to false to match, so
	    			// nothing plays when the download finishes.
	    			this.audioCacheService.downloadAudio(this.getCurrentFile(), false);
	    		}
	    		else {
            		Intent audioIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
        			audioIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", this.getCurrentFile());
        			audioIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
        			startService(audioIntent);
	            }
    			return true;
    		case CONTEXT_MENU_CANCEL_DOWNLOAD:
            	if (this.audioCacheService != null) {
	    			// There is no intent fallback here. Without the bound cache service, cancel
	    			// does nothing.
	    			this.audioCacheService.cancelDownload(this.getCurrentFile());
	            }
    			return true;
    		case CONTEXT_MENU_PAUSE:
    			if (this.isCurrentTrackActive()) {
        			this.pausePlayback();
        		}
	    		return true;
	    	case CONTEXT_MENU_STOP_PLAYING:
	    		// STOP is sent whenever the service plays any track of this playlist, not only the
	    		// shown episode.
	    		if (this.isPlaylistActive()) {
                    Intent audioIntent = new Intent("com.soldedex.andapps21.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
	    	        startService(audioIntent);
	    		}
	    		return true;
    		case CONTEXT_MENU_REWIND:
    			if (this.isPlaylistActive()) {
					// Seeks the service's current track, which may differ from the shown episode.
					// The cache priority reset uses the playlist's current item for the same
					// reason.
					this.audioService.seekTo(0);

					if (this.audioCacheService != null) {
        				if (this.playlist != null) {
	        	    		AudioItem currentItem = this.playlist.getCurrentItem();
	        	    		if (currentItem != null) {
	        		    		String currentFile = currentItem.uri;
	        		    		// since track is reset to 0, reset also the priority
	    	    				this.audioCacheService.setItemPriority(currentFile, 0);
	        	        	}
        				}
            		}
					
					// The slider is reset only when the service is on the shown episode. Otherwise
					// the slider belongs to a different track than the one rewound.
					if (this.getSeekBar() != null && this.isCurrentTrackActive()) {
			        	this.seekBar.setProgress(0);
			        	this.setCurrentTime("0:00");
					}
	        	}
    			return true;
    		case CONTEXT_MENU_DELETE:
    			if (this.audioCacheService != null) {
	    			this.audioCacheService.deleteItem(this.getCurrentFile());
	    		}
	    		else {
		    	    Intent audioIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
	    			audioIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", this.getCurrentFile());
	    	        startService(audioIntent);
	    	    }
    			return true;
    		default:
    			// if none of our context menu items are selected, let parent take care of it
    			return super.onContextItemSelected(item);
    	}

    	this.getActivityTitleForAnalytics();
    	return true;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast_1589786886_675ba1de0a_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Prefers the cache's recorded status and uses the given fallback only for NONE or a missing
     * cache service. For example, a stored item being played shows DOWNLOADED rather than the
     * PLAYING fallback.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileUrl, CacheItem.CacheStatus currentStatus) {
        if (this.audioCacheService != null) {
    		CacheItem.CacheStatus status = this.audioCacheService.getItemStatus(fileUrl);
    		if (status != CacheItem.CacheStatus.NONE) {
    			return status;
    		}
    	}
    	return currentStatus;
    }
    
    /**
     * True only when the service is bound, holds the same playlist and its current index is the
     * shown episode. Pause, the stop entries and live slider updates depend on it.
     */
    private boolean isCurrentTrackActive() {
    	return audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * The same check without the track condition: the service is playing from this playlist, on
     * any track.
     */
    private boolean isPlaylistActive() {
    	return audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Compares with the playlist's own current index only, so it can be true while no service is
     * bound at all.
     */
    private boolean isCurrentTrack() {
    	return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * Download is refused when there is no cache service, and for QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. Any other status, such as NONE, PAUSED, STREAMING, CANCELLED or ERROR, allows
     * it.
     */
    private boolean canDownload(String fileUrl) {
    	if (this.audioCacheService == null) {
    		return false;
    	}
    	switch (this.audioCacheService.getItemStatus(fileUrl)) {
    		case QUEUED:
    		case DOWNLOADING:
    		case DOWNLOADED:
    		case PLAYING:
    			return false;
    	}
    	return true;
    }
    
    /**
     * The context menu and onPrepareOptionsMenu use this for cancel. updateMenuItems uses the
     * narrower isDownloading instead.
     */
    private boolean isQueuedOrDownloading(String fileUrl) {
    	if (this.audioCacheService != null) {
    		switch (this.audioCacheService.getItemStatus(fileUrl)) {
    			case QUEUED:
    			case DOWNLOADING:
    				return true;
    		}
    	}
    	return false;
    }

    /**
     * Matches DOWNLOADING only, so a QUEUED item does not count here.
     */
    private boolean isDownloading(String fileUrl) {
    	if (this.audioCacheService != null) {
    		switch (this.audioCacheService.getItemStatus(fileUrl)) {
    			case DOWNLOADING:
    				return true;
    		}
    	}
    	return false;
    }
    
    // add items to options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The item references are kept so that updateMenuItems and updateGotoTrackItem can change
        // visibility later without a Menu.
        this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

		// When shown, the share item is pinned as an action with the share icon.
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
    }
   
    // handle options menu item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Does the same as the Rewind context entry: the service seeks to 0, the current
            // item's cache priority resets, and the slider resets only for the shown episode.
            case R.id.rewind:
				if (this.isPlaylistActive()) {
					this.audioService.seekTo(0);
		    			
					if (this.audioCacheService != null) {
        				if (this.playlist != null) {
	        	    		AudioItem currentItem = this.playlist.getCurrentItem();
	        	    		if (currentItem != null) {
	        		    		String currentFile = currentItem.uri;
	        		    		// since track is reset to 0, reset also the priority
	    	    				this.audioCacheService.setItemPriority(currentFile, 0);
	        	        	}
        				}
            		}

					if (this.getSeekBar() != null && this.isCurrentTrackActive()) {
               			this.seekBar.setProgress(0);
               			this.setCurrentTime("0:00");
					}
				}
				return true;
            // STOP is sent whenever the service is on this playlist, whatever track it plays.
            case R.id.stop:
				if (this.isPlaylistActive()) {
                    Intent audioIntent = new Intent("com.soldedex.andapps21.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
		        	startService(audioIntent);
				}
				return true;
    		// The same download path as the context menu entry, with autoplay off.
    		case R.id.download:
    	    		if (this.audioCacheService != null) {
    	    			this.audioCacheService.downloadAudio(this.getCurrentFile(), false);
    	    		}
    	    		else {
		    		    Intent audioIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
	    	    		audioIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", this.getCurrentFile());
	    	    		audioIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
	    				this.startService(audioIntent);
		            }
    	            return true;
    		case R.id.cancel_download:
    	            if (this.audioCacheService != null) {
    	    			this.audioCacheService.cancelDownload(this.getCurrentFile());
    	            }
    	            return true;
    		case R.id.delete:
    	    		if (this.audioCacheService != null) {
    	    			this.audioCacheService.deleteItem(this.getCurrentFile());
    	    		}
    	    		else {
    		    	    Intent audioIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
	    	    		audioIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", this.getCurrentFile());
	    		        startService(audioIntent);
	    		    }
    	            return true;
    		// Jumps the screen to the episode the playlist marks as current. A current index of -1
    		// means there is none, and a toast says so.
    		case R.id.goto_current_track:
    			if (this.playlist != null) {
    				int currentTrackIndex = this.playlist.getCurrentIndex();
    				if (currentTrackIndex != -1) {
    	    			this.loadTrack(currentTrackIndex);
    	    		}
    				else {
    	    		    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    	    		}
	    		}
	    		else {
	    		    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
	            return true;
    		// The share text is the title, then in parentheses whichever of author, album and
    		// abbreviated date are present, then the episode URL. For example, author "A" and
    		// album "B" give "T (A, B) url", and a parsed date is appended after another comma. A
    		// date that does not parse is left out.
    		case R.id.share: {
				String shareResult = "";
				String currentTitle = getTitle().toString();
    			if (this.playlist != null) {
	    			AudioItem currentItem = this.playlist.getItem(this.trackIndex);
	    			if (currentItem != null) {
	    				String title = currentItem.title;
						String author = currentItem.artist;
						String album = currentItem.album;
						String pubDate = currentItem.date;

						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = pubDate != null && pubDate.length() > 0;

						// The parentheses are added only if at least one of the three fields is
						// non-empty. The separating comma appears only after a field that was
						// already written.
						if (hasAuthor || hasAlbum || hasDate) {
							title += " (";
							if (hasAuthor) {
								title += author;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);	
									}
								}
							}
							else if (hasAlbum) {
								title += album;
								if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
					        }
					        title += ")";
						}
						title += " ";
						title += currentItem.uri;
						shareResult = title;
		    		}
		    		// With a playlist, the shared text is shareResult, which stays empty when the
		    		// item is missing. Without a playlist, the activity title is shared instead.
		    		currentTitle = shareResult;
	    		}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// Both forms are wrapped by the listening_to string before they are sent.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, currentTitle));

				startActivity(intent);
		        return true;
    		}
            case R.id.preferences: {
            	Intent intent = new Intent(this, com.soldedex.andapps21.PodcastPreferences.class);
				startActivity(intent);
				return true;
            }
            default:
            	return super.onOptionsItemSelected(item);
    	}
    }
    
    // prepare options menu before it is first shown
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The go-to item is visible only when the service plays this playlist, the playlist has a
    	// current track, and that track is not the one shown.
    	if (this.gotoCurrentItem != null) {
			if (this.playlist != null && this.audioService != null) {
				boolean playlistActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentTrackIndex = this.playlist.getCurrentIndex();
    			this.gotoCurrentItem.setVisible(playlistActive && currentTrackIndex != -1 && currentTrackIndex != this.trackIndex);
    		}
    		else {
    			this.gotoCurrentItem.setVisible(false);
    		}
    	}   

    	// All three download items are hidden unless downloads are enabled, the cache service is
    	// bound and a playlist exists.
    	if (downloadsEnabled && this.audioCacheService != null) {
			if (this.playlist != null) {
				String fileUrl = this.getCurrentFile();
    			AudioItem currentItem = this.playlist.getItem(this.trackIndex);
    			boolean showDownload = false;
    			// showDownload means remote and not stored. Download also needs canDownload, and
    			// cancel needs a queued or downloading item. Delete covers the opposite case: a
    			// stored remote copy.
    			if (currentItem != null && currentItem.isRemote() && !this.audioCacheService.hasLocalFile(fileUrl)) {
    				showDownload = true;
    			}
	    		
    			if (this.downloadItem != null) {
    	    		this.downloadItem.setVisible(showDownload && this.canDownload(fileUrl));
    	    	}
    	    	if (this.cancelDownloadItem != null) {
    	    		this.cancelDownloadItem.setVisible(showDownload && this.isQueuedOrDownloading(fileUrl));
    	    	}
    	    	
            	if (this.deleteItem != null) {
		    		this.deleteItem.setVisible(currentItem != null && currentItem.isRemote() && this.audioCacheService.hasLocalFile(this.getCurrentFile()));
		    	}
        	}
	    	else {
	    		if (this.downloadItem != null) {
    	    		this.downloadItem.setVisible(false);
    	    	}
    	    	if (this.cancelDownloadItem != null) {
    	    		this.cancelDownloadItem.setVisible(false);
    	    	}
	    		if (this.deleteItem != null) {
		    		this.deleteItem.setVisible(false);
		    	}
	    	}
    	}
    	else {
    		if (this.downloadItem != null) {
	    		this.downloadItem.setVisible(false);
	    	}
	    	if (this.cancelDownloadItem != null) {
	    		this.cancelDownloadItem.setVisible(false);
	    	}
    		if (this.deleteItem != null) {
	    		this.deleteItem.setVisible(false);
	    	}
    	}
    	
	    return super.onPrepareOptionsMenu(menu);
    }

    // load data
   	@Override
    public void onStart() {
   		super.onStart();

   		// The PlaylistManager is asked only when this instance has no playlist, so a playlist
   		// adopted from the service survives a stop and start.
   		if (this.playlist == null) {
	   	    this.playlist = Podcast_1589786886_675ba1de0a_PlaylistManager.getCurrentPlaylist();
	    }
   		if (this.playlist != null) {
   			// A trackIndex that is already set wins over the launch intent's TRACK_INDEX extra. An
   			// extra of -1 leaves the screen without a loaded track.
   			if (this.trackIndex != -1) {
   				this.loadTrack(this.trackIndex);
   			}
   			else {
   				// extras and data as alternatives to savedInstanceState to pass track number in
	   			Intent intent = this.getIntent();
	   			if (intent != null) {
	   				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	   				if (newTrackIndex != -1) {
	   					this.loadTrack(newTrackIndex);
	   				}
	   			}
   			}	
    	}
        
        // Read on every start, so changes made in PodcastPreferences apply on return to this
        // screen.
        this.playMode = PodcastPreferences.getPlayMode(this);
    	
        // bind audio service if not already bound
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            // Only bound here, not started. startAndBindAudio starts the service once playback is
            // actually requested.
            this.audioServiceBinding = true;

            Intent audioIntent = new Intent("com.soldedex.andapps21.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
            this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT raises its priority while it is bound.
        if (!this.cacheServiceBound && !this.cacheServiceBinding) {
	        this.cacheServiceBinding = true;
	        Intent audioCacheIntent = new Intent("com.soldedex.andapps21.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
	        startService(audioCacheIntent);	    
	        this.bindService(audioCacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound) {
	        // Already connected, so no callback will reselect the cache files. They are selected
	        // here instead.
	        if (audioCacheService != null) {
    	        audioCacheService.switchCurrentFile("audio_cache.dat");
    	        audioCacheService.preloadCache("Podcast_1589786886_675ba1de0a_cache.dat");
    	    }
        }
       	        
	    // Each receiver is registered at most once per start. The null checks pair with onStop,
	    // which unregisters the receivers and clears them.
	    if (this.audioReceiver == null) {
	       	IntentFilter audioFilter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
	       	audioFilter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
	       	audioFilter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
	       	audioFilter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
	       	audioFilter.addAction("com.soldedex.andapps21.broadcast.ERROR");
	       	audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.audioReceiver = new AudioServiceReceiver();
	        if (this.audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
	        }
	    }

	    if (this.downloadReceiver == null) {
	    	IntentFilter downloadFilter = new IntentFilter("com.soldedex.andapps21.FileDownloader.broadcast.DOWNLOADED");
	    	downloadFilter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS");
	    	downloadFilter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED");
	    	downloadFilter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.ERROR");
	    	downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	this.downloadReceiver = new FileDownloaderReceiver();
	        if (this.downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
	        }
    	}

        if (this.cacheReceiver == null) {
	    	IntentFilter cacheFilter = new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
	    	cacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
	    	cacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
	    	cacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING");
	    	cacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	cacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
	    	cacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
	    	cacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
	    	cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	this.cacheReceiver = new AudioCacheServiceReceiver();
	        if (this.cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
	        }
        }

	    // Shows the live or saved position at once. If the player is not bound yet, this returns
	    // early and onServiceConnected repeats the call.
	    this.updateSeekBar();
   	}
    
    @Override
    public void onStop() {
   		super.onStop();

        // The save is requested while the cache reference is still set, because the references are
        // cleared just below.
        AudioCacheService.requestSave(this, this.audioCacheService);

        // Also unbinds when only a bind request is pending, so no connection stays registered
        // after the screen stops.
        if (this.audioServiceBound || this.audioServiceBinding) {
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
            this.audioService = null;
        }
        
        if (this.cacheServiceBound || this.cacheServiceBinding) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
            this.audioCacheService = null;
        }

        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioReceiver);
        	this.audioReceiver = null;
        }
        
        if (this.downloadReceiver != null) {
            broadcastManager.unregisterReceiver(this.downloadReceiver);
	        this.downloadReceiver = null;
        }
        
        if (this.cacheReceiver != null) {
            broadcastManager.unregisterReceiver(this.cacheReceiver);
        	this.cacheReceiver = null;
        }
        
        // clear references to views that may not be valid anymore on config changes
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Null or empty URLs never match, so broadcasts without a file name leave this screen alone.
     */
    private boolean isCurrentFile(String fileUrl) {
    	if (fileUrl != null && fileUrl.length() > 0) {
    		String currentFile = this.getCurrentFile();    		
    		if (fileUrl.equals(currentFile)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Looked up lazily and cached. onStop does not clear this field, unlike statusText and
     * seekBar.
     */
    private void setTotalTime(String timeText) {
        if (this.totalTimeText == null) {
        	this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
        	this.totalTimeText.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (this.currentTimeText == null) {
        	this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
        	this.currentTimeText.setText(timeText);
        }
    }

    private void hideDownloadProgress() {
    	if (this.downloadProgress == null) {
        	this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
        	this.downloadProgress.setVisibility(View.GONE);
        }
    }
    
    /**
     * The cache index is the last saved position in milliseconds. A value of 0 or less means
     * nothing was saved, and the slider is left as it is.
     */
    private void restoreSeekPosition(String fileUrl) {
    	if (this.audioCacheService != null) {
			int cacheIndex = this.audioCacheService.getCacheIndex(fileUrl);
			// Both the slider and the time text move only when a position was saved.
			if (cacheIndex > 0) {
				if (this.getSeekBar() != null) {
	   				this.seekBar.setProgress(cacheIndex);
	   				this.setCurrentTime(TimeFormatter.formatMilliseconds(cacheIndex));
				}
			}
		}
    }

    /**
     * Looks the slider up lazily, because onStop sets the field to null.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }    	
    	return seekBar;
    }

    /**
     * Looks the slider up again on every call. It shows the live position when the service is
     * prepared on this episode; otherwise it shows the cache's saved position. Each call replaces
     * the seek listener and ends by matching the play and pause buttons.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    	if (this.seekBar == null) {
    		return;
    	}
    	if (this.audioService == null) {
    		return;
    	}

        // The live branch needs both the same playlist and the service's current index equal to
        // the shown track.
        boolean playlistIsSame = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        boolean selectedTrackIsSame = playlistIsSame && this.audioService.currentTrackIndex == this.trackIndex;

        if (this.audioService.isPrepared() && selectedTrackIsSame) {
            this.seekBar.setMax(this.audioService.getDuration());
    		int currentPosition = this.audioService.getPosition();
         	if (currentPosition > 0) {
    	   		this.seekBar.setProgress(currentPosition);
    	   		this.setCurrentTime(TimeFormatter.formatMilliseconds(currentPosition));
    		}
       	  	else {
       	  		this.seekBar.setProgress(0);
   	   			this.setCurrentTime("0:00");
       	  	}
        	        	
       	  	int duration = this.audioService.getDuration();
       	  	this.setTotalTime(duration > 0 ? TimeFormatter.formatMilliseconds(duration) : "0:00");

            if (this.audioService.isPlaying()) {
    	        // Polling starts only while the service is playing. progressUpdater then reposts
    	        // itself every second until playback stops or pauses.
    	        this.seekBar.postDelayed(this.progressUpdater, 1000);
            }
       } 
       else {
    	   // With no matching live track, the saved cache position is shown instead, as in
    	   // restoreSeekPosition.
    	   AudioItem currentItem = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
    	   if (this.audioCacheService != null && currentItem != null) {
			   int cacheIndex = this.audioCacheService.getCacheIndex(currentItem.uri);
			   if (cacheIndex > 0) {
		   			this.seekBar.setProgress(cacheIndex);
		   			this.setCurrentTime(TimeFormatter.formatMilliseconds(cacheIndex));
		   		}
		   		else {
		   			this.seekBar.setProgress(0);
		   			this.setCurrentTime("0:00");
		   		}
	       }
	       else {
               // Without the cache or an item, only the slider resets. The time text keeps
               // whatever it showed before.
               this.seekBar.setProgress(0);
	       }
       }

        // Each call installs a new listener, replacing the one set on the previous call.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	@Override
            public void onProgressChanged(SeekBar seekBar, int currentPosition, boolean fromUser) {
            	// Only user drags act. The service seeks only when it is on this episode, but the
            	// time text and the cache priority change anyway. A drag on an idle episode
            	// therefore sets where the next PLAY starts, through SEEK_TO.
            	if (fromUser && audioService != null) {
        	    	boolean playlistIsSame = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        	    	boolean selectedTrackIsSame = playlistIsSame && audioService.currentTrackIndex == trackIndex;
	
        	    	if (selectedTrackIsSame) {
            			audioService.seekTo(currentPosition);
        	    	}
            		setCurrentTime(TimeFormatter.formatMilliseconds(currentPosition));
            		if (audioCacheService != null) {
	    	    		audioCacheService.setItemPriority(getCurrentFile(), currentPosition);
	    	    	}
            	}
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {  }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {  }
        });

        // audioService cannot be null here, because the method returned early in that case.
        this.updatePlayPauseButtons(audioService.isPlaying() && selectedTrackIsSame);
    }
    
    /**
     * Runs while the service is playing or paused, but reschedules itself only while it is
     * playing. A pause therefore stops the polling after one last update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
       		if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
       			boolean playlistIsSame = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	            boolean selectedTrackIsSame = playlistIsSame && audioService.currentTrackIndex == trackIndex;

            	if (playlistIsSame && selectedTrackIsSame) {
                    int position = audioService.getPosition();
               		if (position > 0) {
               			seekBar.setProgress(position);
               			setCurrentTime(TimeFormatter.formatMilliseconds(position));
                   	}
                   	else {
                   		seekBar.setProgress(0);
                   		setCurrentTime("0:00");
                   	}
            	}
	            
				// The check is made after updating, so the final position before a pause is still
				// shown.
				if (audioService.isPlaying()) {
	                seekBar.postDelayed(progressUpdater, 1000);
				}
       		}	
        }
    };

    /**
     * Switches the screen to another episode. It is ignored when there is no playlist or getItem
     * returns null; trackIndex changes only after that check. It then fills the texts, cache
     * status, progress and duration, refreshes both menus and syncs with the player.
     */
    private void loadTrack(int newTrackIndex) {
    	if (this.playlist == null) {
			return;
		}
    	AudioItem currentItem = this.playlist.getItem(newTrackIndex);
    	if (currentItem == null) {
			return;
		}
		this.trackIndex = newTrackIndex;

    	String trackTitle;
    	trackTitle = currentItem.title;
		String trackDescription = currentItem.description;
		String pubDate = "";
		// A parsed date is shown relative to now at minute resolution with abbreviated months. A
		// date that does not parse is shown as it is.
		if (currentItem.date != null && currentItem.date.length() > 0) {
			Date date = DateParser.parse(currentItem.date);
			Date now = new Date();
			if (date != null) {
				pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			}
			else {
				pubDate = currentItem.date;
			}
		}

        TextView titleControl = (TextView)this.findViewById(R.id.title_text);
        if (titleControl != null) {
        	titleControl.setText(trackTitle);
        }
        
        TextView trackControl = (TextView)this.findViewById(R.id.track_text);
        if (trackControl != null) {
        	if (trackIndex != -1 && playlist != null) {
        		// Shows a one-based position: index 0 in a list of 12 items passes 1 and 12 to
        		// x_of_y.
        		String trackText = this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
	        	trackControl.setText(trackText);
	            trackControl.setVisibility(android.view.View.VISIBLE);
	        }
        	else {
        		trackControl.setVisibility(android.view.View.GONE);
        	}
        }

		TextView dateControlInHeader = (TextView)this.findViewById(R.id.date_text);
		if (dateControlInHeader != null) {
			if (pubDate != null && pubDate.length() > 0) {
				dateControlInHeader.setText(pubDate);
				dateControlInHeader.setVisibility(android.view.View.VISIBLE);
			}
			else {
				dateControlInHeader.setVisibility(android.view.View.GONE);
			}
		}

		TextView contentText = (TextView)this.findViewById(R.id.description_text);

		if (contentText != null) {
			// Only a null description gets the placeholder text. An empty description is shown as
			// it is.
			if (trackDescription == null) {
				contentText.setText(this.getString(R.string.no_description));
			} else {
				contentText.setText(trackDescription);
			}
        }
				
        // artist
        TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
        android.view.View artistLine = this.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.findViewById(R.id.artist_text);
        boolean showArtist = "".length() > 0;
        if (showArtist) {
        	if (artistHeading != null) {
        		artistHeading.setVisibility(android.view.View.VISIBLE);
        	}
        	if (artistLine != null) {
        		artistLine.setVisibility(android.view.View.VISIBLE);
        	}
        	if (artistText != null) {
        		artistText.setText("");
        		artistText.setVisibility(android.view.View.VISIBLE);
        	}
        }
        else {
        	if (artistHeading != null) {
        		artistHeading.setVisibility(android.view.View.GONE);
        	}
        	if (artistLine != null) {
        		artistLine.setVisibility(android.view.View.GONE);
        	}
        	if (artistText != null) {
        		artistText.setVisibility(android.view.View.GONE);
        	}
        }

        refreshCacheStatus(currentItem.uri);
        // The progress bar stays up only while the cache reports DOWNLOADING. Without a cache
        // service the status is NONE, so the bar is hidden.
        boolean hideProgress = this.getCacheStatus(currentItem.uri) != CacheItem.CacheStatus.DOWNLOADING;
		if (hideProgress) {
    		this.hideDownloadProgress();
        }
		restoreSeekPosition(currentItem.uri);

        // The item duration is in seconds and the slider works in milliseconds, so 1800 s gives a
        // max of 1,800,000, the same scale as the service's positions. A duration of 0 keeps the
        // previous max and total time.
        if (currentItem.duration > 0) {
        	this.setTotalTime(TimeFormatter.formatSeconds(currentItem.duration));
        	if (this.getSeekBar() != null) {
        		this.seekBar.setMax(currentItem.duration * 1000);
        	}
        }
		
		// The go-to item can appear or disappear now that the shown track differs from the
		// playlist's current one.
		updateGotoTrackItem();

        updateMenuItems();

        // Runs last, so the buttons and status line reflect the player after the texts and the
        // cached status are filled in.
        this.syncWithService();

		this.getActivityTitleForAnalytics();
		String name = AnalyticsUtils.getActivityName(this, this.activityId);
		StringBuilder msg = new StringBuilder();
		msg.append("Podcast").append(" (").append(name).append(")");
    }

	/**
	 * Either the play or the pause button is visible, never both, and tapping the controls
	 * container does the action of the visible button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
    	if (this.playButton == null) {
    		this.playButton = (ImageButton)this.findViewById(R.id.play);
    	}
    	if (this.pauseButton == null) {
    		this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    	}
    	if (this.controlsView == null) {
    		this.controlsView = this.findViewById(R.id.buttons);
    	}
    	if (this.controlsView != null) {
    		// While playing, a tap on the container pauses; otherwise it plays.
    		this.controlsView.setOnClickListener(playing ? this.pauseListener : this.playListener);
    	}
    	if (this.playButton != null) {
    		this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    	}
    	if (this.pauseButton != null) {
    		this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    	}
    }
	
	/**
	 * Returns NONE when the cache service is not bound.
	 */
	private CacheItem.CacheStatus getCacheStatus(String fileUrl) {
		if (this.audioCacheService != null) {
    		return this.audioCacheService.getItemStatus(fileUrl);
    	}
    	return CacheItem.CacheStatus.NONE;
	} 
	
    /**
     * Does nothing without the cache service, leaving the status text unchanged.
     */
    private void refreshCacheStatus(String fileUrl) {
     	if (this.audioCacheService != null) {
    		CacheItem.CacheStatus status = this.audioCacheService.getItemStatus(fileUrl);
    		this.showCacheStatus(status);
    	}
    }

    private void setStatusMessage(String message) {
   	    if (this.statusText == null) {
       	    this.statusText = (TextView)this.findViewById(R.id.status_text);
        }
   	    if (this.statusText != null) {
       	    this.statusText.setText(message);
        }
    }

    // shows the status text, left empty for stopped and ready items
    private void showCacheStatus(CacheItem.CacheStatus status) {
    	if (this.statusText == null) {
    		this.statusText = (TextView)this.findViewById(R.id.status_text);
     	}
    	if (this.statusText != null) {
    		if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
    			this.statusText.setText("");
    		}
    		else {
    			this.statusText.setText(status.getLabel(this));
    		}
	    }
    }
    
    /**
     * Returns an empty string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFile() {
    	if (this.playlist != null) {
			AudioItem currentItem = this.playlist.getItem(this.trackIndex);
			if (currentItem != null) {
	    		return currentItem.uri;
			}
		}
    	return "";
    }
    
    /**
     * The go-to item shows when the service is bound, a track is shown, the service plays this
     * playlist and the playlist's current index is a different track.
     */
    private void updateGotoTrackItem() {
    	if (this.gotoCurrentItem != null) {           	
    		boolean visible = this.gotoCurrentItem.isVisible();
    		
    		boolean show = false;
    		if (this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && !this.isCurrentTrack()) {
    	   		show = true;
    		}

            // The menu is rebuilt only when visibility actually changes. This avoids invalidating
            // the menu on every state update.
            if (visible != show) {
        		this.gotoCurrentItem.setVisible(show);
        		supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares each item's wanted visibility with its current one, and rebuilds the options menu
     * at most once, only if anything changed.
     */
    private void updateMenuItems() {
    	boolean invalidateOptionsMenu = false;
    	if (this.audioCacheService != null && this.playlist != null) {    	            
    		String fileUrl = this.getCurrentFile();

    		AudioItem currentItem = this.playlist.getItem(this.trackIndex);
    		
    		boolean cacheableAndNotDownloaded = false;
    		if (currentItem != null && currentItem.isRemote() && !this.audioCacheService.hasLocalFile(fileUrl)) {
    			cacheableAndNotDownloaded = true;
    		}

        	if (this.downloadItem != null) {
        		boolean visible = this.downloadItem.isVisible();    		
	    		boolean show = cacheableAndNotDownloaded && this.canDownload(fileUrl);
	            if (visible != show) {
	            	this.downloadItem.setVisible(show);
	            	invalidateOptionsMenu = true;
	            }
        	}

        	if (this.cancelDownloadItem != null) {
        		boolean visible = this.cancelDownloadItem.isVisible();    		
        		boolean show = cacheableAndNotDownloaded && this.isDownloading(fileUrl);
        		if (visible != show) {
	            	this.cancelDownloadItem.setVisible(show);
	            	invalidateOptionsMenu = true;
	            }
        	}
        	
         	if (this.deleteItem != null) {
        		boolean visible = this.deleteItem.isVisible();    		
        		boolean show = currentItem != null && currentItem.isRemote() && this.audioCacheService.hasLocalFile(this.getCurrentFile());
        		if (visible != show) {
	            	this.deleteItem.setVisible(show);
	            	invalidateOptionsMenu = true;
	            }
        	}
    	}
    	else {
	    	if (this.downloadItem != null && this.downloadItem.isVisible()) {
	    		this.downloadItem.setVisible(false);
	    		invalidateOptionsMenu = true;
	    	}

	    	if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
	    		this.cancelDownloadItem.setVisible(false);
	    		invalidateOptionsMenu = true;
	    	}
		   	
	    	if (this.deleteItem != null && this.deleteItem.isVisible()) {
	    		this.deleteItem.setVisible(false);
	    		invalidateOptionsMenu = true;
	    	}
    	}

        if (invalidateOptionsMenu) {
			supportInvalidateOptionsMenu();
		}
    }
    
    /**
     * Brings the buttons, blink and status line in line with the player's state. When the service
     * is on another episode or playlist, only the play button is shown and blinking stops.
     */
    private void syncWithService() {
    	if (this.audioService == null) {
    		return;
    	}
    	// A bound service playing elsewhere counts as not active, so this screen shows its idle
    	// state.
    	if (!this.isCurrentTrackActive()) {
    		this.updatePlayPauseButtons(false);
    		this.stopBlinking();
    		return;
    	}
    	
    	this.updatePlayPauseButtons(this.audioService.isPlaying());
    	
    	// Playing refreshes the slider, Paused blinks the time, Stopped resets the progress, and
    	// Preparing may show buffering. Any other state changes only the buttons.
    	AudioService.PlaybackState state = this.audioService.getPlaybackState();
		if (state == AudioService.PlaybackState.Playing) {
			CacheItem.CacheStatus fallbackStatus = CacheItem.CacheStatus.PLAYING;
			this.updateSeekBar();
			this.stopBlinking();
			this.showCacheStatus(resolveCacheStatus(this.getCurrentFile(), fallbackStatus));
		}
		else if (state == AudioService.PlaybackState.Paused) {
			this.startBlinking();
			this.showCacheStatus(CacheItem.CacheStatus.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped) {
			CacheItem.CacheStatus fallbackStatus = CacheItem.CacheStatus.STOPPED;
			this.resetProgress();
			this.stopBlinking();
			this.showCacheStatus(resolveCacheStatus(this.getCurrentFile(), fallbackStatus));
		}
		else if (state == AudioService.PlaybackState.Preparing) {
			this.stopBlinking();
			
			// for an online audio track, provide buffering info
			if (this.playlist != null) {
				AudioItem currentItem = this.playlist.getItem(this.trackIndex);
				if (currentItem != null && currentItem.isRemote()) {
					// Buffering is shown only for a remote item with no stored copy, because a
					// stored file plays without network buffering.
					if (this.audioCacheService == null || !this.audioCacheService.hasLocalFile(currentItem.uri)) {
		            	this.setStatusMessage(this.getString(R.string.buffering));
			    	}
		    	}
			}
		}
    }

    /**
     * Handles cache service broadcasts. Apart from LOADED, each action is applied only when its
     * file URL equals the shown episode's file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	
    	/**
    	 * Posted after a delete message, this runnable replaces that message with the player's or
    	 * the cache's current status and refreshes the menu.
    	 */
    	private Runnable hideText = new Runnable() {   	   
            @Override
            public void run() {
            	if (audioService != null) {
            		if (audioService.isPlaying()) {
            			showCacheStatus(CacheItem.CacheStatus.PLAYING);
            		}
            		else if (audioService.isPaused()) {
            			showCacheStatus(CacheItem.CacheStatus.PAUSED);
            		}
            		else if (audioCacheService != null) {
            			String fileUrl = getCurrentFile();
            			CacheItem.CacheStatus status = audioCacheService.getItemStatus(fileUrl);
            			showCacheStatus(status);
            		}
            	}
            	else if (audioCacheService != null) {
        			String fileUrl = getCurrentFile();
        			CacheItem.CacheStatus status = audioCacheService.getItemStatus(fileUrl);
        			showCacheStatus(status);
            	}
            	
            	updateMenuItems();
            }
        };

		@Override
		public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
			// Reacts only to the two cache files this screen selects and preloads, because only
			// they affect its menu.
			if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals("audio_cache.dat") 
						|| fileName.equals("Podcast_1589786886_675ba1de0a_cache.dat")) {
						updateMenuItems();
					}
				}
			}
        	else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// A download start for the shown file can change which of download, cancel and
				// delete are visible.
				String fromUrl = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentFile())) {
						updateMenuItems();
					}
				}
   		 	}
            else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// ALREADY_IN_CACHE is handled like a finished download, so the item ends up marked
				// DOWNLOADED either way.
				String fromUrl = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentFile())) {
						// make sure progress bar is hidden
						hideDownloadProgress();
						updateMenuItems();
						showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
						
						if (audioCacheService != null && playlist != null) {
							// Unless the audio service is on this track, progress is -1, so only the
							// status is stored and the saved position is kept.
							int progress;
							if (isCurrentTrackActive()) {
			   					progress = audioService.getPosition();
			   				}
							else {
								progress = -1;
							}
							if (progress != -1) {
								audioCacheService.setItemPriorityAndStatus(fromUrl, progress, CacheItem.CacheStatus.DOWNLOADED);
			   	    		}
			   	    		else {
			   	    			audioCacheService.setItemStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADED);
			   	    		}
						}
					}
				}
       		}
        	else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action)) {
        		// The deleted message stays for 4500 ms before hideText shows the current status
        		// again.
        		String fromUrl = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
   	    		if (fromUrl != null && fromUrl.length() > 0) {
   	    			if (fromUrl.equals(getCurrentFile())) {
    					setStatusMessage(context.getString(R.string.status_deleted));
    					
    					if (handler != null) {
	        		        handler.postDelayed(hideText, 4500);
    					}
    					Toast.makeText(Podcast_1589786886_675ba1de0a_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	    			}
    	    	}
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUrl = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentFile())) {
						showCacheStatus(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action)) {
        		String fromUrl = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));	
						}
						else {
							showCacheStatus(CacheItem.CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// The status arrives as an enum constant name.
				String fileUrl = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
				if (fileUrl != null && fileUrl.length() > 0) {
					if (fileUrl.equals(getCurrentFile())) {
						String statusName = intent.getStringExtra("com.soldedex.andapps21.extra.STATUS");
						if (statusName != null) {
							// valueOf needs the exact name of a CacheStatus constant and throws
							// IllegalArgumentException for any other string.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
							showCacheStatus(status);
							
							updateMenuItems();
						}
					}
				}
			}
        }
	}

	// blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {   	   
        @Override
        public void run() {
       		if (currentTimeText != null) {
       			// Each tick flips the current time between visible and invisible.
       			currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
           		blinkVisible = !blinkVisible;
       		}
        }
    });

    /**
     * The phase of the blink. It flips on each tick while currentTimeText exists.
     */
    private boolean blinkVisible;
    
    // puts slider and current time back to the start
    private void resetProgress() {
    	// Looks the slider up again if onStop cleared it. The time text is reset even when there
    	// is no slider.
    	if (this.seekBar == null) {
           	this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
	   		this.seekBar.setProgress(0);
        }
   		this.setCurrentTime("0:00");
    }
    
 	/**
 	 * Starts the timer. The time text then toggles until stopBlinking is called.
 	 */
 	private void startBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}
	
	/**
	 * Stops the timer only when the time text exists. Otherwise the timer keeps its state.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null && this.currentTimeText != null) {
			this.blinkTimer.stop();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
        this.finish();
        super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// When the activity is reused, the new intent replaces the old one, so onStart reads its
		// extras.
		if (intent != null) {
			setIntent(intent);
	
			// when activity is being reused, take the current playlist from PlaylistManager
			Playlist newPlaylist = Podcast_1589786886_675ba1de0a_PlaylistManager.getCurrentPlaylist();
			// The current playlist from the manager replaces this one only if it exists. A null
			// result keeps the old list.
			if (newPlaylist != null) {
			   this.playlist = newPlaylist;
			}
			
	       // extras and data as alternatives to savedInstanceState to pass track number in
	       int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	       // Only a valid extra reloads the screen. Without one, the previous episode stays shown.
	       if (newTrackIndex != -1) {
	    	   this.loadTrack(newTrackIndex);
	    	   return;
	       }
		}
	}

	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same layout as onCreate, once the base class asks for a delayed
        // load.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

	/**
	 * Handles player broadcasts: state changes, position updates, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
    	public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
        	        	
            	// Missing extras default to a player type of 0, which fails the type-2 check
            	// below.
            	int playerType = intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
           		AudioItem item = intent.getParcelableExtra("com.soldedex.andapps21.extra.CURRENT_ITEM");
           		// A state change is applied only when it comes from player type 2 for the
           		// playlist's current item and that item is the shown episode. Any other change
           		// resets this screen to idle.
           		if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem())) {
           			updatePlayPauseButtons(AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing);

                    CacheItem.CacheStatus status = CacheItem.CacheStatus.STOPPED;
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            		if (state == AudioService.PlaybackState.Playing) {
            			updateSeekBar();
             			status = CacheItem.CacheStatus.PLAYING;
            			stopBlinking();
					
            			showCacheStatus(resolveCacheStatus(getCurrentFile(), status));
            		}
            		else if (state == AudioService.PlaybackState.Paused) {
            			status = CacheItem.CacheStatus.PAUSED;
            			startBlinking();
               			showCacheStatus(status);
            		}
            		else if (state == AudioService.PlaybackState.Stopped) {
            			resetProgress();
            			stopBlinking();
            			showCacheStatus(resolveCacheStatus(getCurrentFile(), status));
            		}
					else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();

						// for an online audio track, provide buffering info
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isRemote()) {
								if (audioCacheService == null || !audioCacheService.hasLocalFile(currentItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

                    // Only a switch to Playing refreshes the go-to item. The other states leave it
                    // as it is.
                    if (AudioService.PlaybackState.valueOf(stateName)==AudioService.PlaybackState.Playing) {
						// refresh the go-to-current-track menu item
                        updateGotoTrackItem();
                    }
           		}
           		else {
	            	// Another player or track changed state, so this episode is shown as not
	            	// playing.
	            	resetProgress();
	            	updatePlayPauseButtons(false);
	               	stopBlinking();
            	}
            }
            else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action)) {
               	// Applies the position only for the shown file, and also stores it as the cache
               	// priority.
               	String fileUrl = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
               	if (isCurrentFile(fileUrl)) {
           			int seekPosition = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
   	    	   			seekBar.setProgress(seekPosition);
   	    	   			setCurrentTime(TimeFormatter.formatMilliseconds(seekPosition));
   	    	   		}
					if (audioCacheService != null) {
						audioCacheService.setItemPriority(fileUrl, seekPosition);
					}
      		    }
            }
            else if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// nothing to update here
            }
            else if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action)) {
            	// Follows the service to its new track only when it plays this playlist. The same
            	// index is ignored.
            	int newTrackIndex = intent.getIntExtra("com.soldedex.andapps21.extra.TRACK_INDEX", -1);
            	if (newTrackIndex != trackIndex && isPlaylistActive()) {
            		loadTrack(newTrackIndex);
            	}
            }
            else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action)) {
            	// Errors are shown only while the player is bound.
            	if (audioService != null) {
           			showCacheStatus(CacheItem.CacheStatus.ERROR);
            	}
            }
        }
    }
    
    /**
     * Handles downloader broadcasts for the shown file: progress, cancellation and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
		@Override
		public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
			if ("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				// A progress broadcast without a URL is dropped.
				if (fileUri == null || fileUri.length() == 0) {
					return;
				}
				
				if (fileUri.equals(getCurrentFile())) {
					String statusMessage;
					long bytesDownloaded = intent.getLongExtra("com.soldedex.andapps21.extra.PROGRESS_BYTES", 0l);
					long totalBytes = intent.getLongExtra("com.soldedex.andapps21.extra.TOTAL_BYTES", 0l);
					// With a known total, the screen shows "x of y" and the progress bar. With an
					// unknown total of 0, it shows the downloaded size only and leaves the bar
					// alone.
					if (totalBytes > 0) {
						statusMessage = TimeFormatter.formatDownloadProgress(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(statusMessage);
							
						// TimeFormatter.toProgressValue maps both long byte counts to the int
						// scale the ProgressBar needs.
						int currentProgress = TimeFormatter.toProgressValue(bytesDownloaded);
						int totalProgress = TimeFormatter.toProgressValue(totalBytes);

						if (downloadProgress == null) {
		    	    		downloadProgress = (ProgressBar)Podcast_1589786886_675ba1de0a_Episode.this.findViewById(R.id.download_progress);
						}
		            	
						if (downloadProgress != null) {
							downloadProgress.setMax(totalProgress);
							downloadProgress.setProgress(currentProgress);			
							// The bar hides itself once the current value reaches the total.
							downloadProgress.setVisibility(currentProgress < totalProgress ? View.VISIBLE : View.GONE);
						}
					}
					else {
						// Uses the size-only string, because without a total no fraction can be
						// shown.
						statusMessage = TimeFormatter.formatDownloadedSize(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(statusMessage);
					}
					
					updateMenuItems();
				}
   		 	}
        	else if ("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED".equals(action)) {
        		// A cancelled download hides the bar and shows CANCELLED, then lets the menu offer
        		// download again.
        		String fromUrl = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentFile())) {
						showCacheStatus(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
		   			 	updateMenuItems();
					}
				}
			}
			else if ("com.soldedex.andapps21.FileDownloader.broadcast.ERROR".equals(action)) {
        		// An error message from the downloader is shown when present. Otherwise the
        		// generic ERROR label is used.
        		String fromUrl = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));	
						}
						else {
							showCacheStatus(CacheItem.CacheStatus.ERROR);
						}
						hideDownloadProgress();
		   			 	updateMenuItems();
					}
				}
			}
		}
	}
}
