/*
 * Runs once for each podcast the launcher lists, opening that podcast's screen from the launcher
 * against the local podcast host server and driving it through its options menu, context menu and
 * player buttons. Each test checks the result in the screen's rows, the actions of the services
 * started, the audio service's state, toasts, dialogs or started activities. Setup starts the host
 * before the app and waits for the three feed rows, which every test relies on. After each UI
 * action the runner is pumped so the queued work has run before anything is asserted.
 */
package com.soldedex.andapps21;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A podcast screen reached from the launcher, with the host stand-in serving its feed and episodes. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreenTest {
    /** The podcasts the launcher lists. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> podcasts() {
        // Each parameter array holds one podcast id, which names the test case and is passed to
        // the constructor.
        return AppRunner.podcastIds();
    }

    private final String id;
    private final String number;
    private TestHttpServer host;
    private AppRunner runner;
    private ActivityController<MainActivity> launcher;
    private Activity screen;

    public PodcastScreenTest(String id) {
        this.id = id;
        // The number is the id's part before the first underscore, so an id of "12_news" gives
        // "12"; an id without an underscore makes indexOf return -1 and substring throw.
        this.number = id.substring(0, id.indexOf('_'));
    }

    @Before
    public void setUp() throws Exception {
        // Binds the host's fixed port, and waits while another run still holds it, before the app
        // asks it for the feed.
        host = TestHttpServer.podcastHost();
        runner = new AppRunner();
        launcher = runner.launcher();
        screen = runner.open(launcher, "Podcast " + number);
        // Waits for three rows because the tests address rows 0 to 2 and the episodes as numbers 3
        // down to 1.
        runner.await(() -> AppRunner.rows(screen).size() == 3);
    }

    @After
    public void tearDown() {
        // Either field is still null if setUp failed before it was assigned, so each is closed
        // only when set.
        if (host != null) {
            host.close();
        }
        if (runner != null) {
            runner.close();
        }
    }

    private String episode(int n) {
        return "Podcast " + number + ", episode " + n;
    }

    private List<String> actions() {
        // Only started service intents whose action begins with this podcast's PlaylistManager
        // prefix count, and just the suffix after it is kept.
        String prefix = "com.soldedex.andapps21.Podcast_" + id + ".PlaylistManager.action.";
        StringBuilder actions = new StringBuilder();
        for (Intent intent : runner.startedServices) {
            if (intent.getAction() != null && intent.getAction().startsWith(prefix)) {
                actions.append(intent.getAction().substring(prefix.length())).append(' ');
            }
        }
        // With no match this gives a one-element list holding an empty string, not an empty list.
        return Arrays.asList(actions.toString().trim().split(" "));
    }

    /** Long-presses the row and picks the context menu entry with the title. */
    private void contextItem(int position, int titleRes) {
        // A fresh menu is filled by the row's own createContextMenu, so the entries are the ones
        // the screen would show for that row.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        AppRunner.row(screen, position).createContextMenu(menu);
        String title = screen.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their visible title text, not by item id.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                screen.onContextItemSelected(menu.getItem(i));
                runner.pump();
                return;
            }
        }
        throw new AssertionError("no context item " + title);
    }

    private void option(int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        runner.pump();
    }

    private void click(int viewId) {
        screen.findViewById(viewId).performClick();
        runner.pump();
    }

    @Test
    public void launcherListsThePodcastAndUpReturnsToIt() {
        assertTrue(screen.getClass().getName().endsWith("Podcast_" + id));
        assertEquals("Podcast " + number, screen.getTitle().toString());
        // A home item stands in for the Up button, which must start the launcher and finish this
        // screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showsTheFeedsEpisodesThenLoadsThemFromTheSavedFile() {
        // Rows read as "title | status", so the part before " | " is the title; the newest episode
        // is listed first.
        assertEquals(Arrays.asList(episode(3), episode(2), episode(1)),
                Arrays.asList(AppRunner.rows(screen).stream().map(r -> r.split(" \\| ")[0]).toArray()));
        assertEquals(Arrays.asList("LOAD", "EXPAND"), actions());
        TextView date = AppRunner.row(screen, 0).findViewById(R.id.date_text);
        assertTrue(date.getText().toString().contains("2020"));

        // A second open, with the recorded services cleared, must load the saved episodes without
        // expanding the feed again.
        screen.finish();
        runner.startedServices.clear();
        Activity again = runner.open(launcher, "Podcast " + number);
        runner.await(() -> AppRunner.rows(again).size() == 3);
        assertEquals("LOAD", actions().get(0));
        assertFalse(actions().contains("EXPAND"));
    }

    @Test
    public void refreshExpandsAgain() {
        runner.startedServices.clear();
        option(R.id.refresh);
        // Only the first recorded action is compared, since further actions may follow the
        // refresh.
        assertEquals(Arrays.asList("EXPAND"), actions().subList(0, 1));
        assertEquals(3, AppRunner.rows(screen).size());
    }

    @Test
    public void playsAnEpisodeThroughTheAudioServiceAndControlsIt() {
        AudioService audio = runner.audioService;
        // Row 1 holds episode 2, so next moves to episode 1 and prev returns to episode 2.
        contextItem(1, R.string.audio_context_menu_stream);
        assertTrue(audio.isPlaying());
        assertEquals(episode(2), audio.getCurrentItem().title);
        assertEquals(episode(2) + " | " + screen.getString(R.string.status_playing), AppRunner.rows(screen).get(1));
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(episode(2) + " | " + screen.getString(R.string.status_paused), AppRunner.rows(screen).get(1));
        click(R.id.next);
        assertEquals(episode(1), audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(episode(2), audio.getCurrentItem().title);
        click(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void repeatItemsChangeTheModeAndTheRepeatButtonSaysSo() {
        option(R.id.repeat_mode_all);
        // The repeat mode is read from the SoundBoardActivity preferences file under REPEAT_MODE.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.soldedex.andapps21.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);   // the button steps on from the mode set: all tracks, then off
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        option(R.id.shuffle_mode_on);   // the screen leaves shuffle to the base: nothing changes
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, runner.audioService.getShuffleMode());
    }

    @Test
    public void cancelsADownload() {
        // Holding the host makes the download's request wait on its latch, so the row stays in the
        // downloading state until it is cancelled; tearDown's close releases it.
        host.hold();
        runner.downloadsInBackground = true;
        contextItem(0, R.string.audio_context_menu_download);
        String downloading = episode(3) + " | " + screen.getString(R.string.status_downloading);
        runner.await(() -> AppRunner.rows(screen).get(0).equals(downloading));
        contextItem(0, R.string.audio_context_menu_cancel_download);
        // Any status other than downloading counts as cancelled.
        runner.await(() -> !AppRunner.rows(screen).get(0).equals(downloading));
    }

    @Test
    public void downloadsThenDeletesAnEpisode() {
        contextItem(0, R.string.audio_context_menu_download);
        // Waits for the downloaded status, which the delete entry follows.
        runner.await(() -> AppRunner.rows(screen).get(0).endsWith(screen.getString(R.string.status_downloaded)));
        contextItem(0, R.string.audio_context_menu_delete);
        runner.await(() -> screen.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadsAndPlaysAnEpisode() {
        contextItem(2, R.string.audio_context_menu_download_and_play);
        // Download and play only starts playback once the download has finished, so the test waits
        // for it.
        runner.await(() -> runner.audioService.isPlaying());
        assertEquals(episode(1), runner.audioService.getCurrentItem().title);
    }

    /** The track info entry (group 6) that the screen's context item handler serves. */
    private void trackInfo(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The item id carries the row position.
        screen.onContextItemSelected(menu.add(6, position, 0, "info"));
    }

    /** Asks for the episode's track info and returns the info dialog's title and description. */
    private String trackInfoDialog(int position) {
        trackInfo(position);
        // Waits because the dialog can appear after the info request has finished rather than at
        // once.
        runner.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.title_text)).getText() + " / "
                + ((TextView) dialog.findViewById(R.id.description_text)).getText();
    }

    @Test
    public void showsTrackInfo() {
        assertEquals(episode(2) + " / Placeholder episode 2 of podcast " + number + ".", trackInfoDialog(1));
    }

    @Test
    public void showsTrackInfoWhenTheFileCannotBeRead() {
        // Pointing item 0 at a file the host does not have makes reading the file fail, yet the
        // dialog must still show the feed's title and description.
        runner.audioService.getPlaylist().getItem(0).uri = "http://127.0.0.1:" + TestHttpServer.PODCAST_HOST_PORT + "/missing.mp3";
        assertEquals(episode(3) + " / Placeholder episode 3 of podcast " + number + ".", trackInfoDialog(0));
    }

    @Test
    public void sharesAnEpisode() {
        contextItem(1, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only checks that the shared text contains the episode title.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(episode(2)));
    }

    @Test
    public void preferencesSetThePlayMode() {
        option(R.id.preferences);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Starts the preferences screen from the intent the options item fired, since Robolectric
        // records the start instead of launching it.
        android.preference.PreferenceActivity preferences =
                (android.preference.PreferenceActivity) runner.start(intent).get();
        android.preference.ListPreference mode =
                (android.preference.ListPreference) preferences.findPreference("play_mode");
        mode.setValue("DOWNLOAD");
        // Setting the list value must persist it where PodcastPreferences reads the play mode for
        // the podcast screen.
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(screen));
    }
}
