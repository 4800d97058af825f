/*
 * Plays a list of sound assets through a MediaPlayer subclass and mirrors the current track in an
 * ongoing notification whose buttons drive playback. init or loadTrack open the asset at
 * currentSound, read its title, artist and cover art with a MediaMetadataRetriever, fill the
 * notification's RemoteViews and prepare the player, and start then posts the notification. The
 * notification buttons send broadcasts that SwitchButtonListener, registered in the constructor,
 * turns into OnButtonsClickListener calls on the most recently constructed player. The static
 * started flag, shared with that receiver, records whether playback is running: it decides whether
 * a newly loaded track starts on its own and which way the play button toggles. Track changes and
 * play/pause changes go to the MusicPlayerListener, which is called without a null check.
 */
package com.ixrerel.skinsforgirlforminecraftgirl.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.ixrerel.skinsforgirlforminecraftgirl.R;
import com.ixrerel.skinsforgirlforminecraftgirl.activities.MediaPlayerActivity;
import com.ixrerel.skinsforgirlforminecraftgirl.db.tables.items.Sound;
import com.ixrerel.skinsforgirlforminecraftgirl.interfaces.OnButtonsClickListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicPlayer extends MediaPlayer
        implements MediaPlayer.OnCompletionListener, OnButtonsClickListener{

    /**
     * Repeat modes stored in repeateMode; setRepeateMode maps SINGLE_TRACK_REPEATE to MediaPlayer
     * looping and the others to no looping.
     */
    public static final int NO_REPEATE = 0;
    public static final int SINGLE_TRACK_REPEATE = 1;
    public static final int REPEATE_ALL = 2;

	/**
	 * Broadcast actions set on the notification buttons and matched by the filter registered in
	 * the constructor; WIDGET_BUTTON is the play/pause toggle.
	 */
	public static final String WIDGET_BUTTON = "com.ixrerel.skinsforgirlforminecraftgirl.WIDGET_BUTTON";
	public static final String WIDGET_BUTTON_NEXT = "com.ixrerel.skinsforgirlforminecraftgirl.WIDGET_BUTTON_NEXT";
	public static final String WIDGET_BUTTON_CLOSE = "com.ixrerel.skinsforgirlforminecraftgirl.WIDGET_BUTTON_CLOSE";
	public static final String WIDGET_BUTTON_BACK = "com.ixrerel.skinsforgirlforminecraftgirl.WIDGET_BUTTON_BACK";

    /**
     * Metadata of the loaded track; setName replaces empty values with placeholders before
     * building name.
     */
    private String track, artist;

    /**
     * Opens MediaPlayerActivity with its parent stack when the notification body is tapped.
     */
    private PendingIntent resultPendingIntent;

    private List<Sound> sounds;

    /**
     * Index into sounds of the loaded track; next and back wrap it, e.g. with 3 sounds next goes
     * from 2 to 0 and back goes from 0 to 2.
     */
    private int currentSound = 0;
    private int repeateMode = NO_REPEATE;
    public boolean shuffleEnabled = false;

    private Random random = new Random();

    private final Context context;

    /**
     * Kept after loading so getMediaMetadataRetriever callers can read the current track's
     * metadata; loadTrack releases the previous one before replacing it.
     */
    private MediaMetadataRetriever mmr;

    /**
     * One RemoteViews reused for every track and attached as the expanded notification layout;
     * changes to it show only once the notification is posted again.
     */
    private RemoteViews view;
    private Notification musicNotification;

    private MusicPlayerListener musicPlayerListener;
	private NotificationManager mNotificationManager;

    /**
     * Notification text in the form "artist - track".
     */
    private String name;
	/**
	 * Static so SwitchButtonListener can read it: true while playing, and loadTrack starts a newly
	 * loaded track only when it is true.
	 */
	private static boolean started;

    /**
     * Registers the button receiver with this instance as its static listener, so a later
     * MusicPlayer takes over the buttons, and builds the notification's tap intent and layout
     * once.
     */
    public MusicPlayer(Context context) {
		this.context = context;

		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        sounds = new ArrayList<>();

        setLooping(false);
        setOnCompletionListener(this);

		SwitchButtonListener switchButtonListener = new SwitchButtonListener();
		SwitchButtonListener.setListener(this);
		IntentFilter filter = new IntentFilter(WIDGET_BUTTON);
		filter.addAction(WIDGET_BUTTON_NEXT);
		filter.addAction(WIDGET_BUTTON_BACK);
		filter.addAction(WIDGET_BUTTON_CLOSE);
		context.registerReceiver(switchButtonListener, filter);

		Intent resultIntent = new Intent(context, MediaPlayerActivity.class);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(MediaPlayerActivity.class);

		stackBuilder.addNextIntent(resultIntent);
		resultPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
				);

        view = new RemoteViews(context.getPackageName(), R.layout.player_notification);
    }

    /**
     * Picks what plays after a track ends: single repeat returns at once because looping is on,
     * shuffle wins over the other modes and picks a random index that can equal the current one,
     * and otherwise the index moves forward.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        if(repeateMode == SINGLE_TRACK_REPEATE) {
            return;
        }

        if(shuffleEnabled) {
            currentSound = random.nextInt(sounds.size());

            try {
                loadTrack();
                musicPlayerListener.onTrackChanged();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return;
        }

        switch (repeateMode) {
            case NO_REPEATE: {
                // Example with 3 sounds: after index 0 or 1 the next track loads and plays,
                // because started is still true from start().
                if(currentSound < sounds.size() - 1){
                    currentSound++;

                    try {
                        loadTrack();
                        musicPlayerListener.onTrackChanged();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // At the end of the list the first track is loaded, but with started cleared
                    // loadTrack only prepares it, so playback stops on track 0.
                    currentSound = 0;
			        started = false;

                    try {
                        loadTrack();
                        musicPlayerListener.onTrackChanged();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            case REPEATE_ALL: {
                if(currentSound < sounds.size() - 1) {
                    currentSound++;

                    try {
                        loadTrack();
                        musicPlayerListener.onTrackChanged();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // Wraps to the first track; started is still true, so loadTrack starts it.
                    currentSound = 0;

                    try {
                        loadTrack();
                        musicPlayerListener.onTrackChanged();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
        }
    }

    /**
     * currentSound is not reset, so it keeps the same index into the new list.
     */
    public void setSounds(List<Sound> sounds) {
        this.sounds = sounds;
    }

    public boolean isEmpty() {
        return sounds.isEmpty();
    }

    /**
     * Sets currentSound to the first sound whose id equals id; with no match the index stays as it
     * was.
     */
    private void getSound(String id) {
        for (int i = 0; i < sounds.size(); i++) {
            if(sounds.get(i).getSoundId().equals(id)) {
                currentSound = i;
                break;
            }
        }
    }

    /**
     * Loads sounds[currentSound], and an empty list makes sounds.get throw. reset() returns the
     * player to the idle state that setDataSource needs, prepare() blocks until the asset is
     * ready, and the descriptor is closed once the player has been given it.
     */
    private void loadTrack() throws IOException {
        AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());

        if(mmr != null) {
            mmr.release();
        }
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

        reset();
        setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        prepare();
        setName();

        // Uses the embedded cover art when present, else the default disk image.
        byte[] artBytes =  mmr.getEmbeddedPicture();
        if(artBytes != null){
            InputStream is = new ByteArrayInputStream(artBytes);
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        }
        else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);

		// Resumes only if the previous track was playing; start() then re-posts the notification
		// with the new text and cover.
		if(started) {
			start();
		}

    }

	/**
	 * Selects the track by soundId, or keeps currentSound when soundId is empty, then loads it and
	 * always starts it. Unlike loadTrack it calls no reset() first, so the player must still be
	 * idle, as it is after construction.
	 */
	public void init(String soundId) throws IOException {

		if(!TextUtils.isEmpty(soundId)) {
			getSound(soundId);
		}

		AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());

		mmr = new MediaMetadataRetriever();
		mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

		track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		setName();

        byte[] artBytes =  mmr.getEmbeddedPicture();
        if(artBytes != null){
            InputStream is = new ByteArrayInputStream(artBytes);
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        }
        else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);

		setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
		prepare();

		setVolume(1, 1);

		start();

	}

    public MediaMetadataRetriever getMediaMetadataRetriever() {
        return mmr;
    }

    public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener) {
        this.musicPlayerListener = musicPlayerListener;
    }

    /**
     * Example: an empty artist with track "Song" gives "Unknown artist - Song"; the placeholders
     * also overwrite the fields shown in the notification.
     */
    public void setName() {
        if(TextUtils.isEmpty(artist)) {
            artist = "Unknown artist";
        }
        if(TextUtils.isEmpty(track)) {
            track = "Unknown track";
        }
        this.name = artist + " - " + track;
    }

    /**
     * Any value other than SINGLE_TRACK_REPEATE turns looping off; the switch in onCompletion
     * ignores values outside the three constants.
     */
    public void setRepeateMode(int mode) {
        repeateMode = mode;
        switch (mode) {
            case SINGLE_TRACK_REPEATE: {
                setLooping(true);
                break;
            }
            default: {
                setLooping(false);
                break;
            }
        }
    }

    public void enableShuffleRepeate(boolean b) {
        shuffleEnabled = b;
    }

    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    public int getRepeateMode() {
        return repeateMode;
    }

	/**
	 * Besides starting playback, posts notification 0: a plain one before Jelly Bean, otherwise
	 * one with the button layout as its expanded view.
	 */
	@Override
	public void start() {
		super.start();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            addNotification();
        }
        else {
			addNotification16();
		}
		started = true;
	}

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addNotification16() {
		// All four PendingIntents use request code 0, and their different actions keep them apart.
		Intent intent = new Intent(WIDGET_BUTTON);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		view.setOnClickPendingIntent(R.id.notificationPlay, pendingIntent);

		intent = new Intent(WIDGET_BUTTON_NEXT);
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		view.setOnClickPendingIntent(R.id.notificationNext, pendingIntent);

		intent = new Intent(WIDGET_BUTTON_CLOSE);
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		view.setOnClickPendingIntent(R.id.notificationClose, pendingIntent);

		intent = new Intent(WIDGET_BUTTON_BACK);
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		view.setOnClickPendingIntent(R.id.notificationBack, pendingIntent);

		musicNotification = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.player)
				.setContentTitle("Now playing:")
				.setTicker(name)
				.setContentText(name)
				.setContentIntent(resultPendingIntent)
				.setOngoing(true)
				.build();

		// The toggle shows the pause image while playing; stop, pause and stopPlay switch it back
		// to play.
		view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);

		musicNotification.bigContentView = view;
		mNotificationManager.notify(
				0,
				musicNotification
		);

	}

    /**
     * Pre-Jelly Bean notification without buttons, so the only action it offers is a tap that
     * fires resultPendingIntent.
     */
    private void addNotification() {

		mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context)
						.setSmallIcon(R.drawable.player)
						.setContentTitle("Now playing:")
						.setContentText(name)
						.setOngoing(true);

		mBuilder.setContentIntent(resultPendingIntent);

        mNotificationManager.notify(
				0,
				mBuilder.build()
		);
	}

	@Override
	public void stop() {
        // cancelAll removes every notification posted through this manager, not only id 0.
        mNotificationManager.cancelAll();
		super.stop();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
		}
		started = false;
	}

	/**
	 * Also serves the notification's close button: it hides the notification, pauses and reports
	 * paused=true.
	 */
	@Override
	public void pause() {
        mNotificationManager.cancelAll();
		super.pause();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
		}
		musicPlayerListener.onStateChanged(true);
		started = false;
	}

    /**
     * Needs a non-empty list, since random.nextInt(0) throws IllegalArgumentException. A load
     * failure is only printed, and the listener is still told the track changed.
     */
    @Override
    public void next() {
        if(shuffleEnabled) {
            currentSound = random.nextInt(sounds.size());
        }
        else if(currentSound < sounds.size() - 1){
            currentSound++;
        }
        else {
            currentSound = 0;
        }

        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Mirror of next: steps back, wrapping from the first track to the last, or picks a random
     * index in shuffle.
     */
    @Override
    public void back() {

        if(shuffleEnabled) {
            currentSound = random.nextInt(sounds.size());
        }
        else if(currentSound > 0){
            currentSound--;
        }
        else {
            currentSound = sounds.size() - 1;
        }

        try {
            loadTrack();
        } catch (IOException e) {
            e.printStackTrace();
        }
        musicPlayerListener.onTrackChanged();
    }

    /**
     * Calls super.start() rather than start() so the notification is not rebuilt; it re-posts the
     * one built by addNotification16 with the icon switched to pause, which is why this happens
     * only on Jelly Bean and above.
     */
    @Override
    public void startPlay() {
        super.start();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
			mNotificationManager.notify(
					0,
					musicNotification
			);
		}
		musicPlayerListener.onStateChanged(false);
		started = true;
    }

    /**
     * Unlike pause(), keeps the notification visible and only swaps its icon to play.
     */
    @Override
    public void stopPlay() {
        super.pause();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
			mNotificationManager.notify(
					0,
					musicNotification
			);
		}
		musicPlayerListener.onStateChanged(true);
		started = false;
    }

	/**
	 * Receives the notification button broadcasts. clickListener is static and set by each
	 * MusicPlayer constructor, so broadcasts go to the most recently created player.
	 */
	public static class SwitchButtonListener extends BroadcastReceiver {

		private static OnButtonsClickListener clickListener;

		private static void setListener(OnButtonsClickListener listener) {
			clickListener = listener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The play/pause button toggles on the shared started flag: it pauses when playing and
			// resumes otherwise.
			if(intent.getAction().equals(WIDGET_BUTTON)) {
				if(started) {
					if(clickListener != null) {
						clickListener.stopPlay();
					}
				}
				else {
					if(clickListener != null) {
						clickListener.startPlay();
					}
				}
			}
			else if(intent.getAction().equals(WIDGET_BUTTON_NEXT)) {
				if(clickListener != null) {
					clickListener.next();
				}
			}
			else if(intent.getAction().equals(WIDGET_BUTTON_BACK)) {
				if(clickListener != null) {
					clickListener.back();
				}
			}
			else if(intent.getAction().equals(WIDGET_BUTTON_CLOSE)) {
				if(clickListener != null) {
					clickListener.pause();
				}
			}
			Log.d("BUTTON_INTENT", intent.getAction());
		}
	}

    /**
     * onStateChanged gets true after pause and stopPlay and false after startPlay; onTrackChanged
     * follows each switch made by next, back or a completed track.
     */
    public interface MusicPlayerListener {
        void onStateChanged(boolean paused);
        void onTrackChanged();
    }

}
