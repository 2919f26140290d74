/*
 * SoundPlayer that loops a fixed file, supplying it as a file URI when prepareDataSource runs.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.File;

final class FileUriSource extends SoundPlayer {
    private final File source;

    public FileUriSource(Context context, File file) {
        super(context);
        this.looping = true;
        this.source = file;
    }

    @Override
    protected void prepareDataSource() {
        setSource(Uri.fromFile(this.source));
    }
}
