/*
 * Audio source that reads its samples from an AudioRecordSource while a FileUriSource loops a
 * stored voice.wav file. Each readiness check prepares a fresh player before deferring to the
 * inner source, and stop halts both.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileBackedSource implements AudioSource {
    private final File file;
    private final FileUriSource player;
    private Context context;
    private AudioSource fallback;

    public FileBackedSource(Context context, File file) {
        this.file = file;
        this.context = context;
        this.fallback = new AudioRecordSource();
        this.player = new FileUriSource(context, file);
    }

    public static File findRecordingFile(Context context) {
        // Only checked when external storage reports "mounted"; otherwise, or when the file is
        // absent, the result is null and VoiceEngine falls back to AudioRecordSource.
        if (Environment.getExternalStorageState().equals("mounted")) {
            File file = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/voice.wav");
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    @Override
    public int read(short[] samples, int length) {
        // The file reaches only the player; samples always come from the inner source.
        return this.fallback.read(samples, length);
    }

    @Override
    public boolean isReady() {
        this.player.prepareNewPlayer();
        return this.fallback.isReady();
    }

    @Override
    public void stop() {
        this.player.stopPlayback();
        this.fallback.stop();
    }
}
