/*
 * Image-loading callback tied to a WMCall: when a bitmap finishes loading, it is stored into the
 * ContactInfo kept as the target view's tag. Start, failure and cancellation do nothing.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ru.zalvolia.voice.WMCall;

public class CallImageListener implements ImageLoadingListener
{
    final WMCall call;
    
    public CallImageListener(final WMCall call) {
        this.call = call;
    }
    
    @Override
    public void onLoadingStarted(final String s, final View view) {
    }
    
    @Override
    public void onLoadingComplete(final String s, final View view, final Bitmap photo) {
        if (view != null) {
            // The tag must be a ContactInfo or null; any other tag type throws ClassCastException
            // here, and a null view or tag drops the bitmap.
            final ContactInfo contactInfo = (ContactInfo)view.getTag();
            if (contactInfo != null) {
                contactInfo.setPhoto(photo);
            }
        }
    }
    
    @Override
    public void onLoadingFailed(final String str, final View view, final FailReason failReason) {
    }
    
    @Override
    public void onLoadingCancelled(final String s, final View view) {
    }
}
