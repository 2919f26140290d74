/*
 * Compound view that inflates its layout into itself and keeps references to the child views it
 * finds there. CallScreen fills those views in for an incoming or active call through the
 * package-private setters.
 */
package ru.zalvolia.voice.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.ContactInfo;
import unnamed.DrawableIds;
import unnamed.LayoutIds;
import unnamed.ViewIds;

/**
 * The caller's part of the call screen: photo, name, number, call type, call state and link
 * quality.
 */
public class CallCard extends LinearLayout {
    private final ImageView photo;
    private final ImageView callIcon;
    private final ImageView indicator;
    private final TextView name;
    private final TextView phoneNumber;
    private final TextView label;
    private final TextView callTypeLabel;
    private final TextView callStateLabel;

    public CallCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // attachToRoot true makes the inflated views children of this card, which is why the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(LayoutIds.call_card, this, true);
        photo = (ImageView) findViewById(ViewIds.photo);
        callIcon = (ImageView) findViewById(ViewIds.callIcon);
        indicator = (ImageView) findViewById(ViewIds.indicator);
        name = (TextView) findViewById(ViewIds.name);
        phoneNumber = (TextView) findViewById(ViewIds.phoneNumber);
        label = (TextView) findViewById(ViewIds.label);
        callTypeLabel = (TextView) findViewById(ViewIds.callTypeLabel);
        callStateLabel = (TextView) findViewById(ViewIds.callStateLabel);
    }

    public void setCallTypeIcon(int resId) {
        callIcon.setImageResource(resId);
    }

    public ImageView getAvatarView() {
        return photo;
    }

    void setCallType(CharSequence text) {
        callTypeLabel.setText(text);
    }

    void setContact(ContactInfo info) {
        // A null info clears both the name and the number.
        name.setText(info != null ? info.getDisplayName() : null);
        phoneNumber.setText(info != null ? info.getNumber() : null);
        // The photo is replaced only when one exists, so a contact without a photo leaves the
        // previous image in place.
        if (info != null && info.getPhoto() != null) {
            photo.setImageBitmap(info.getPhoto());
        }
    }

    void setState(CharSequence text) {
        callStateLabel.setText(text);
    }

    void showLabel() {
        label.setVisibility(View.VISIBLE);
    }

    /** 0 good, 1 fair, 2 poor; anything else hides the indicator. */
    void setQuality(int level) {
        // The array order matches the level: good, norm, bad.
        int[] images = {DrawableIds.connect_quality_good_little, DrawableIds.connect_quality_norm_little,
                DrawableIds.connect_quality_bad_little};
        // INVISIBLE rather than GONE keeps the indicator's space, so the layout does not shift.
        // CallScreen passes the worse of two levels, so -1 on both sides hides the indicator,
        // while 1 shows the middle image.
        indicator.setVisibility(level >= 0 && level < images.length ? View.VISIBLE : View.INVISIBLE);
        if (level >= 0 && level < images.length) {
            indicator.setImageResource(images[level]);
        }
    }
}
