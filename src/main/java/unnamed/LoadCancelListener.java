/*
 * Callback given the support-library Loader whose load was canceled.
 */
package unnamed;

import android.support.v4.content.Loader;

public interface LoadCancelListener {

    void onLoadCanceled(Loader loader);
}
