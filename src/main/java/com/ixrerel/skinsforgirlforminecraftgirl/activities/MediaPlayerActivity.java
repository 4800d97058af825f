package com.ixrerel.skinsforgirlforminecraftgirl.activities;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrerel.skinsforgirlforminecraftgirl.R;
import com.ixrerel.skinsforgirlforminecraftgirl.db.tables.items.Sound;
import com.ixrerel.skinsforgirlforminecraftgirl.mediaplayer.MusicPlayer;
import com.ixrerel.skinsforgirlforminecraftgirl.mediaplayer.MusicPlayerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen. The first start makes the shared player, gives it the tracks under
 * assets/sounds and plays the one named by SOUND_ID; opened again it attaches to that player.
 */
public class MediaPlayerActivity extends Activity implements MusicPlayer.MusicPlayerListener {

    /**
     * Intent extra holding the file name of the track to start, e.g. "tone_e.wav", since each
     * Sound id is a bare asset file name.
     */
    public static final String SOUND_ID = "soundId";
    /**
     * Asset folder, used both to list the tracks and to prefix each path, e.g.
     * "sounds/tone_a.wav".
     */
    private static final String SOUNDS = "sounds";

    private TextView title;
    private ImageView state;
    private MusicPlayer musicPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        title = findViewById(R.id.playerTitle);
        state = findViewById(R.id.playerState);

        musicPlayer = MusicPlayerHelper.getMusicPlayer();
        // Null means no player exists yet in this process, so tracks are loaded only once; a later
        // screen keeps the current track and state instead of restarting.
        if(musicPlayer == null) {
            MusicPlayerHelper.initMusicPlayer(getApplicationContext());
            musicPlayer = MusicPlayerHelper.getMusicPlayer();
            List<Sound> sounds = new ArrayList<>();
            try {
                // list() returns bare names, so the folder is added back to build the path the
                // player opens.
                for (String file : getAssets().list(SOUNDS)) {
                    sounds.add(new Sound(file, SOUNDS + "/" + file));
                }
                musicPlayer.setSounds(sounds);
                // init runs only when at least one track was found.
                if(!musicPlayer.isEmpty()) {
                    musicPlayer.init(getIntent().getStringExtra(SOUND_ID));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Set on every create so the newest screen receives the player's callbacks.
        musicPlayer.setMusicPlayerListener(this);
        // Pushes the current title and state onto the fresh views, because no callback reached
        // them before the listener was attached.
        onTrackChanged();
        // Negated because the callback takes "paused", not "playing".
        onStateChanged(!musicPlayer.isPlaying());
    }

    @Override
    public void onStateChanged(boolean paused) {
        // The icon shows the action the button offers: play while paused, pause while playing.
        state.setImageResource(paused ? R.drawable.play_button_bg : R.drawable.pause_button_bg);
    }

    @Override
    public void onTrackChanged() {
        MediaMetadataRetriever mmr = musicPlayer.getMediaMetadataRetriever();
        // With no retriever the title keeps its previous text.
        if(mmr != null) {
            title.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        }
    }
}
