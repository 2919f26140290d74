package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

import ru.zalvolia.voice._Application;

/**
 * Plays tones from raw resources, or a single pending Uri, using a fresh MediaPlayer for each
 * tone.
 */
public class SoundPlayer
        extends BasePlayer
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private Uri pendingUri;
    protected MediaPlayer player;

    public SoundPlayer(Context context)
    {
        super(context);
    }

    /**
     * Every tone set through here loops unless the caller clears looping afterwards.
     */
    private void setResourceId(int resourceId)
    {
        this.resourceId = resourceId;
        this.looping = true;
    }

    /**
     * Asking for the current resource again keeps the existing player and does not restart the
     * tone.
     */
    private void switchResource(int resourceId)
    {
        if (resourceId != this.resourceId) {
            setResourceId(resourceId);
            prepareNewPlayer();
        }
    }

    /**
     * Always rebuilds the player, so a one-shot tone replays even when it is already the current
     * resource.
     */
    private void playResourceOnce(int resourceId)
    {
        setResourceId(resourceId);
        this.looping = false;
        prepareNewPlayer();
    }

    protected void prepareDataSource()
    {
        Uri uri;
        // A pending Uri is used for one prepare only. Later prepares fall back to resourceId.
        if (this.pendingUri != null) {
            uri = this.pendingUri;
            this.pendingUri = null;
        } else {
            uri = Uri.parse("android.resource://" + this.context.getPackageName() + "/" + this.resourceId);
        }
        setSource(uri);
    }

    protected void setSource(Uri uri)
    {
        // Errors are swallowed. Without a data source the later prepareAsync also fails and is
        // caught, so nothing plays.
        try {
            this.player.setDataSource(this.context, uri);
        } catch (IllegalArgumentException ignored) {
        } catch (IllegalStateException ignored1) {
        } catch (IOException ignored2) {
        } catch (SecurityException ignored3) {
        }
    }

    public void stopAndRelease(boolean release)
    {
        if (this.player != null) {
            try {
                this.player.stop();
                if (release) {
                    this.player.release();
                }
            } catch (IllegalStateException ignored) {
            }
        }
    }

    public void playDefaultTone()
    {
        // Clearing resourceId forces switchResource to rebuild even when the default tone is
        // current.
        this.resourceId = -1;
        switchResource(R.raw.tone_default);
    }

    public void setPendingUri(Uri uri)
    {
        this.pendingUri = uri;
    }

    public void playBusyTone()
    {
        switchResource(R.raw.busy);
    }

    public void playErrorTone()
    {
        switchResource(R.raw.error);
    }

    public void playConnectTone()
    {
        playResourceOnce(R.raw.apply);
    }

    public void playRingTone()
    {
        playResourceOnce(R.raw.ringtone);
    }

    public void restartTone()
    {
        // Clearing resourceId makes switchResource rebuild the player that stopPlayback released,
        // even when the restart tone is current.
        stopPlayback();
        this.resourceId = -1;
        switchResource(R.raw.restart);
    }

    /**
     * Synchronized so two tone requests cannot both build players. The previous player is released
     * first, and listeners are set before prepareAsync so the prepare callback cannot be missed.
     */
    protected synchronized void prepareNewPlayer()
    {
        if (this.player != null) {
            this.player.release();
        }
        this.player = new MediaPlayer();
        // Stream type 0 is the voice-call stream.
        this.player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        this.player.setOnCompletionListener(this);
        prepareDataSource();
        this.player.setOnPreparedListener(this);
        try {
            this.player.prepareAsync();
        } catch (IllegalStateException ignored) {
        }
    }

    public void stopPlayback()
    {
        stopAndRelease(true);
    }

    public void onCompletion(MediaPlayer mediaPlayer)
    {
    }

    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Uses the looping flag as it stands when preparation finishes.
        mediaPlayer.setLooping(this.looping);
        _Application app = ((_Application) this.context.getApplicationContext());
        // Routes the tone over Bluetooth SCO only when the app has Bluetooth enabled and SCO is
        // available outside a call.
        if (app.isBluetoothEnabled()) {
            AudioManager audioManager = ((AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE));
            if (audioManager.isBluetoothScoAvailableOffCall()) {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            }
        }
        mediaPlayer.start();
    }
}
