package unnamed;

import android.content.Context;

/**
 * resourceId -1 means no tone selected. Only the application context is kept, so a player never
 * holds an activity.
 */
class BasePlayer {
    protected final Context context;
    protected boolean looping;
    protected int resourceId;

    public BasePlayer(Context context)
    {
        this.context = context.getApplicationContext();
        this.looping = true;
        this.resourceId = -1;
    }
}
