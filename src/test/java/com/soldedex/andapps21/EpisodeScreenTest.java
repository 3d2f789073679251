/*
 * Tests the episode screen of every podcast the launcher lists, one parameterized run per podcast
 * id. setUp starts a local podcast host and an AppRunner, opens the podcast screen from the
 * launcher and waits until it shows three episode rows. tap clicks a row, checks the started
 * intent and builds the episode screen, which the click, option, text and menu helpers then act
 * on. Each user action is followed by runner.pump so posted work ends before asserting. Playback
 * and cache state are read from runner.audioService and runner.cacheService.
 */
package com.soldedex.andapps21;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** An episode screen, opened from the launcher through its podcast screen by tapping an episode row. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeScreenTest {
    /** The podcasts the launcher lists. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> podcasts() {
        // Each element is a one-item array with the podcast id, matching the single String the
        // constructor takes.
        return AppRunner.podcastIds();
    }

    private final String id;
    private final String number;
    private TestHttpServer host;
    private AppRunner runner;
    private Activity podcast;
    private Activity episode;

    public EpisodeScreenTest(String id) {
        this.id = id;
        // The part before the first underscore, used in labels like "Podcast N"; an id without '_'
        // makes indexOf return -1 and substring throw.
        this.number = id.substring(0, id.indexOf('_'));
    }

    @Before
    public void setUp() throws Exception {
        host = TestHttpServer.podcastHost();
        runner = new AppRunner();
        // Opens the launcher entry titled "Podcast " plus the number, which yields that podcast's
        // screen.
        podcast = runner.open(runner.launcher(), "Podcast " + number);
        // The rows appear only after the playlist has loaded, so the test waits for all three.
        runner.await(() -> AppRunner.rows(podcast).size() == 3);
    }

    @After
    public void tearDown() {
        host.close();
        // Null only when AppRunner failed to build, so there is nothing to close.
        if (runner != null) {
            runner.close();
        }
    }

    /** Taps the podcast screen's row and builds the episode screen it starts. */
    private Activity tap(int position) {
        // The click handler only records a start request; pump lets it run before the intent is
        // read.
        AppRunner.row(podcast, position).performClick();
        runner.pump();
        // Pops the recorded start request, so each tap reads its own intent; the class check
        // ensures the row opens this podcast's episode screen.
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        assertEquals("com.soldedex.andapps21.Podcast_" + id + "_Episode", intent.getComponent().getClassName());
        // Stored in the field that every helper reads, so after finish and another tap, the
        // helpers act on the new screen.
        episode = runner.start(intent).get();
        return episode;
    }

    private String text(int viewId) {
        // Reads a view as a string so it compares directly with expected labels.
        return ((TextView) episode.findViewById(viewId)).getText().toString();
    }

    private SeekBar seekBar() {
        return episode.findViewById(R.id.seekbar);
    }

    private void click(int viewId) {
        episode.findViewById(viewId).performClick();
        runner.pump();
    }

    private void option(int itemId) {
        // Menu clicks go through the shadow, and the pump lets any work they start finish.
        shadowOf(episode).clickMenuItem(itemId);
        runner.pump();
    }

    /** The options menu items shown, as onCreateOptionsMenu and onPrepareOptionsMenu leave them. */
    private List<String> shownOptions() {
        // A fresh menu passed through both callbacks reproduces what the user sees; only visible
        // items are listed, by resource entry name, so tests compare names such as "share".
        Menu menu = new MenuBuilder(episode);
        episode.onCreateOptionsMenu(menu);
        episode.onPrepareOptionsMenu(menu);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                shown.add(episode.getResources().getResourceEntryName(menu.getItem(i).getItemId()));
            }
        }
        return shown;
    }

    /** Long-presses the play button and picks the context menu entry with the title. */
    private void contextItem(int titleRes) {
        // createContextMenu fills the menu the way a long press on the play button would; items
        // are found by title, and an AssertionError reports a missing one.
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.findViewById(R.id.play).createContextMenu(menu);
        String title = episode.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                episode.onContextItemSelected(menu.getItem(i));
                runner.pump();
                return;
            }
        }
        throw new AssertionError("no context item " + title);
    }

    private void drag(int progress) {
        // Calls the screen's listener directly with fromUser true, marking the change as a user
        // drag rather than a progress update from the service.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), progress, true);
        runner.pump();
    }

    private String uri(int position) {
        // Reads the URI from the service's playlist, so expectations follow whatever order the
        // loaded playlist has.
        return runner.audioService.getPlaylist().getUri(position);
    }

    @Test
    public void showsTheTappedEpisode() {
        tap(1);
        // Row 1 is the second of three items, hence "episode 2" and "2 of 3".
        assertEquals("Podcast " + number + ", episode 2", text(R.id.title_text));
        assertEquals("Placeholder episode 2 of podcast " + number + ".", text(R.id.description_text));
        assertEquals("2 of 3", text(R.id.track_text));
        String date = text(R.id.date_text);
        // The date shows its year but not the raw "+0000" offset, so the string was reformatted
        // for display.
        assertTrue(date, date.contains("2020") && !date.contains("+0000"));
        // Nothing plays yet, so play is shown and pause is hidden.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.pause).getVisibility());
        // Up leads back to the podcast screen it came from.
        assertEquals(podcast.getClass().getName(), episode.getParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void playPauseSeekAndRestoreThePosition() {
        tap(0);
        click(R.id.play);
        assertTrue(runner.audioService.isPlaying());
        assertEquals(uri(0), runner.audioService.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(episode.getString(R.string.status_playing), text(R.id.status_text));
        // The track is 5000 ms long: the bar's maximum is in milliseconds, and the total reads
        // "0:05" as m:ss.
        assertEquals(5000, seekBar().getMax());
        assertEquals("0:05", text(R.id.time_total));

        // Waits for real playback progress to reach at least one second.
        runner.await(() -> runner.audioService.getPosition() >= 1000);
        click(R.id.pause);
        assertTrue(runner.audioService.isPaused());
        assertEquals(episode.getString(R.string.status_paused), text(R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        // On pause, the position goes to the bar and also into the cache index for this URI; with
        // m:ss, any value from 1000 to 1999 ms reads "0:01".
        assertEquals(runner.audioService.getPosition(), seekBar().getProgress());
        assertEquals("0:01", text(R.id.time_current));
        assertEquals(runner.audioService.getPosition(), runner.cacheService.getCacheIndex(uri(0)));

        // The user drags the bar: the service seeks, the cache keeps the position.
        drag(3000);
        // A drag to 3000 seeks the service to exactly 3000 ms, shown as "0:03".
        assertEquals(3000, runner.audioService.getPosition());
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, runner.cacheService.getCacheIndex(uri(0)));

        // While another episode plays, this one's screen shows the position kept in the cache.
        episode.finish();
        // Starting episode 2 makes it the service's current item, so the next screen of the first
        // row no longer shows a live position.
        tap(1);
        click(R.id.play);
        assertEquals(uri(1), runner.audioService.getCurrentItem().uri);
        episode.finish();
        tap(0);
        // The first row's screen now takes its time from the cache index saved by the drag, not
        // from the service.
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, runner.cacheService.getCacheIndex(uri(0)));
    }

    @Test
    public void downloadFirstPlayDownloadsThenPlays() {
        // commit writes synchronously, so the download-first mode is in place before the tap.
        PreferenceManager.getDefaultSharedPreferences(runner.app).edit()
                .putString(PodcastPreferences.KEY_PLAY_MODE, PlayMode.DOWNLOAD.name()).commit();
        tap(2);
        click(R.id.play);
        runner.await(() -> runner.audioService.isPlaying());

        assertTrue(runner.cacheService.hasLocalFile(uri(2)));
        assertFalse(runner.audioService.isStreaming());
        assertEquals(uri(2), runner.audioService.getCurrentItem().uri);
        List<String> started = new ArrayList<>();
        // Each recorded service start becomes "short class name plus action"; the downloader is
        // started with no action, hence ".FileDownloader null".
        for (Intent intent : runner.startedServices) {
            started.add(intent.getComponent().getShortClassName() + " " + intent.getAction());
        }
        // The downloader's start must come before the service's PLAY, so playback begins from the
        // local file, matching isStreaming being false.
        assertTrue(started.toString(), started.indexOf(".FileDownloader null")
                < started.indexOf(".AudioService com.soldedex.andapps21.audio.action.PLAY"));
        // The cache's status of the file stands before the plain "playing".
        assertEquals(episode.getString(R.string.status_downloaded), text(R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void optionsMenuFollowsDownloadAndPlayback() throws InterruptedException {
        tap(1);
        // Episode 2 is neither downloaded nor playing; the list shows which items the screen
        // leaves visible in that state.
        assertEquals(Arrays.asList("share", "download", "rewind", "stop", "preferences"), shownOptions());
        option(R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with the episode title and ends with its URI.
        assertTrue(text, text.startsWith("Listening to Podcast " + number + ", episode 2 (") && text.endsWith(uri(1)));
        option(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

        // Episode 2 plays; the screen of episode 3 can go to it, rewind it and stop it.
        click(R.id.play);
        runner.await(() -> runner.audioService.getPosition() >= 1000);
        episode.finish();
        tap(0);
        // Offered because the screen's episode is not the one playing.
        assertTrue(shownOptions().contains("goto_current_track"));
        option(R.id.goto_current_track);
        assertEquals("Podcast " + number + ", episode 2", text(R.id.title_text));
        // After the jump, the screen shows the playing episode, so the item hides itself.
        assertFalse(shownOptions().contains("goto_current_track"));
        option(R.id.rewind);
        // Rewind goes back below the one second reached earlier and resets the cache index of the
        // playing URI to 0.
        assertTrue(runner.audioService.getPosition() < 1000);
        assertEquals(0, runner.cacheService.getCacheIndex(uri(1)));
        option(R.id.stop);
        assertTrue(runner.audioService.isStopped());

        // Once downloaded, the menu offers Delete in place of the download items; the context menu deletes.
        option(R.id.download);
        // The download runs through the running app; the test waits until the cache reports a
        // local file.
        runner.await(() -> runner.cacheService.hasLocalFile(uri(1)));
        assertEquals(Arrays.asList("share", "delete", "rewind", "stop", "preferences"), shownOptions());
        contextItem(R.string.audio_context_menu_delete);
        // Deleting from the context menu removes the local file, and the menu offers download
        // again.
        runner.await(() -> !runner.cacheService.hasLocalFile(uri(1)));
        assertTrue(shownOptions().contains("download"));

        // A download under way can be cancelled.
        host.hold();
        host.requests.drainPermits();   // earlier requests' permits: wait for this download's own
        runner.downloadsInBackground = true;
        option(R.id.download);
        // Fails if this download's request does not reach the host within 10 seconds; only then is
        // the download known to be under way.
        assertTrue(host.requests.tryAcquire(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("share", "cancel_download", "rewind", "stop", "preferences"), shownOptions());
        option(R.id.cancel_download);
        // After cancelling, the menu is back to its state before the download began.
        assertEquals(Arrays.asList("share", "download", "rewind", "stop", "preferences"), shownOptions());
    }
}
