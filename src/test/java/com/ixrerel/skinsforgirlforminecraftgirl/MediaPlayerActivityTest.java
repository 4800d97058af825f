/*
 * Drives MediaPlayerActivity and the shared MusicPlayer through Robolectric shadows and checks the
 * tracks, the notification and the on-screen icons. setUp turns each asset descriptor into its
 * file name, so a player's data source can be compared with DataSource.toDataSource(file). It also
 * gives every source 1000 ms of playback and clears the shared player so each test creates it
 * anew. start() opens the screen and captures the player it made. The other helpers read the
 * notification and the icons, send button broadcasts, or advance the main looper past a track's
 * end.
 */
package com.ixrerel.skinsforgirlforminecraftgirl;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrerel.skinsforgirlforminecraftgirl.activities.MediaPlayerActivity;
import com.ixrerel.skinsforgirlforminecraftgirl.mediaplayer.MusicPlayer;
import com.ixrerel.skinsforgirlforminecraftgirl.mediaplayer.MusicPlayerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Runs the app as a user does: MediaPlayerActivity starts the shared player on the shipped tones.
 * Robolectric's media shadows stand in for the device: each track lasts a second, tone_a has no
 * tags, tone_c only a title and tone_e a title and an artist.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

    /**
     * The tests expect the listing order A, C, E: start(null) plays A, next goes to C, and back
     * from A wraps to E.
     */
    private static final String A = "tone_a.wav", C = "tone_c.wav", E = "tone_e.wav";

    private Application app;
    private NotificationManager notifications;
    /**
     * Set by start() to the player the opened screen created or attached to.
     */
    private MusicPlayer player;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Keyed by start offset, so it relies on each asset having a distinct offset within its
        // file.
        Map<Long, String> byOffset = new HashMap<>();
        for (String file : app.getAssets().list("sounds")) {
            try (AssetFileDescriptor afd = app.getAssets().openFd("sounds/" + file)) {
                byOffset.put(afd.getStartOffset(), file);
            }
        }
        // Maps the descriptor and offset the player was given back to a file name, which makes
        // assertTrack's comparison by name work.
        DataSource.setFileDescriptorTransform((fd, offset) -> byOffset.get(offset));
        // Duration 1000 ms and no preparation delay for every source, so tracks are ready at once
        // and end after one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Metadata is keyed by the mapped file name; tone_a gets none, so the placeholder names
        // apply to it.
        ShadowMediaMetadataRetriever.addMetadata(C, METADATA_KEY_TITLE, "C");
        ShadowMediaMetadataRetriever.addMetadata(E, METADATA_KEY_TITLE, "E");
        ShadowMediaMetadataRetriever.addMetadata(E, METADATA_KEY_ARTIST, "Band");
        // The shared player outlives an activity; each test starts the app anew.
        Field shared = MusicPlayerHelper.class.getDeclaredField("musicPlayer");
        shared.setAccessible(true);
        // Static field, so the instance argument is null; the value null makes the next screen
        // build a fresh player.
        shared.set(null, null);
    }

    private MediaPlayerActivity start(String soundId) {
        Intent intent = new Intent(app, MediaPlayerActivity.class).putExtra(MediaPlayerActivity.SOUND_ID, soundId);
        // setup() runs the activity through create, start and resume, so onCreate has built or
        // attached the player.
        MediaPlayerActivity activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        player = MusicPlayerHelper.getMusicPlayer();
        return activity;
    }

    private void assertTrack(String file, boolean playing) {
        assertEquals(DataSource.toDataSource(file), shadowOf(player).getDataSource());
        assertEquals(playing, player.isPlaying());
    }

    private String notificationText() {
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Now playing:", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private int playIcon() {
        Notification notification = shadowOf(notifications).getNotification(0);
        // The big RemoteViews is inflated into a throwaway parent only to read which drawable the
        // play button got.
        ImageView play = notification.bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.notificationPlay);
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    private static int stateIcon(MediaPlayerActivity activity) {
        ImageView state = activity.findViewById(R.id.playerState);
        return shadowOf(state.getDrawable()).getCreatedFromResId();
    }

    private static CharSequence title(MediaPlayerActivity activity) {
        return ((TextView) activity.findViewById(R.id.playerTitle)).getText();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling the main looper delivers the broadcast to its receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        // 1100 ms passes the 1000 ms end of the current track but not the end of the next one, so
        // exactly one completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void startPlaysTheNamedTrackAndPostsItsNotification() {
        start(E);
        assertTrack(E, true);
        // The text is "artist - title", taken from the tags registered for tone_e.
        assertEquals("Band - E", notificationText());
        assertEquals(R.layout.player_notification, shadowOf(notifications).getNotification(0).bigContentView.getLayoutId());
        assertEquals(R.drawable.pause_button_bg, playIcon());
    }

    @Test
    public void launcherStartPlaysTheFirstTrackWithPlaceholderName() {
        start(null);
        assertTrack(A, true);
        assertEquals("Unknown artist - Unknown track", notificationText());
    }

    @Test
    public void unknownSoundIdPlaysTheFirstTrack() {
        start("missing.wav");
        assertTrack(A, true);
    }

    @Test
    public void screenFollowsThePlayerAndReopeningAttaches() {
        MediaPlayerActivity activity = start(null);
        assertEquals(R.drawable.pause_button_bg, stateIcon(activity));
        player.next();
        assertEquals("C", title(activity).toString());
        player.stopPlay();
        assertEquals(R.drawable.play_button_bg, stateIcon(activity));

        // Opened with no extra; since the shared player exists, the screen only attaches and shows
        // its title "C" and stopped state.
        MediaPlayerActivity reopened = Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
        assertSame(player, MusicPlayerHelper.getMusicPlayer());
        assertEquals("C", title(reopened).toString());
        assertEquals(R.drawable.play_button_bg, stateIcon(reopened));
        player.startPlay();
        assertEquals(R.drawable.pause_button_bg, stateIcon(reopened));
    }

    @Test
    public void notificationButtonsReachThePlayer() {
        start(null);
        broadcast(MusicPlayer.WIDGET_BUTTON_NEXT);
        assertTrack(C, true);
        assertEquals("Unknown artist - C", notificationText());
        broadcast(MusicPlayer.WIDGET_BUTTON_BACK);
        assertTrack(A, true);

        broadcast(MusicPlayer.WIDGET_BUTTON);
        assertTrack(A, false);
        assertEquals(R.drawable.play_button_bg, playIcon());
        broadcast(MusicPlayer.WIDGET_BUTTON);
        assertTrack(A, true);
        assertEquals(R.drawable.pause_button_bg, playIcon());

        broadcast(MusicPlayer.WIDGET_BUTTON_CLOSE);
        assertFalse(player.isPlaying());
        // Closing cancels the notification with id 0.
        assertNull(shadowOf(notifications).getNotification(0));
    }

    @Test
    public void nextAndBackWrapAndKeepPlayingOnlyIfPlaying() {
        start(null);
        player.back();
        assertTrack(E, true);
        // After a stop, next still moves to the following track but does not resume.
        player.stopPlay();
        player.next();
        assertTrack(A, false);
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        start(null);
        finishTrack();
        assertTrack(C, true);
        player.next();
        finishTrack();
        // In the default mode a track's end moves on while playing, but the end of the last track,
        // E, lands on A stopped.
        assertTrack(A, false);

        player.startPlay();
        player.setRepeateMode(MusicPlayer.SINGLE_TRACK_REPEATE);
        finishTrack();
        assertTrack(A, true);

        // With REPEATE_ALL, back from A wraps to E, and the end of E wraps to A and keeps playing.
        player.setRepeateMode(MusicPlayer.REPEATE_ALL);
        player.back();
        finishTrack();
        assertTrack(A, true);
    }

    @Test
    public void shufflePicksAmongAllTracks() {
        start(null);
        player.enableShuffleRepeate(true);
        Set<DataSource> played = new HashSet<>();
        boolean stayed = false;
        // 80 moves, alternating track ends and next calls, give many picks among the three tracks.
        for (int i = 0; i < 80; i++) {
            DataSource before = shadowOf(player).getDataSource();
            if (i % 2 == 0) {
                finishTrack();
            } else {
                player.next();
            }
            assertTrue(player.isPlaying());
            played.add(shadowOf(player).getDataSource());
            stayed |= before.equals(shadowOf(player).getDataSource());
        }
        // Without shuffle every move steps on; a random pick may stay on the same track.
        assertEquals(3, played.size());
        assertTrue(stayed);
    }

    @Test
    public void stopTakesTheNotificationAway() {
        start(null);
        // Stopping through the helper must both halt playback and remove the notification.
        MusicPlayerHelper.stopMusicPlayer();
        assertFalse(player.isPlaying());
        assertNull(shadowOf(notifications).getNotification(0));
    }
}
