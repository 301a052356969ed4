/*
 * Blinks one ImageView with an endless alpha fade until clearImageAnimation stops it.
 */
package se.dravavia.tesmobile.alarm;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

public class AlarmImageAnimation {
    private ImageView mImageView;
    public AlarmImageAnimation(ImageView imageView) {
        mImageView = imageView;
    }

    public void startImageAnimation() {
        // Each pass fades from transparent to opaque in 300 ms and REVERSE plays it back, so one
        // full blink takes 600 ms after a 20 ms start offset.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(300);

        anim.setStartOffset(20);

        // Fade in and out without end
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);

        mImageView.startAnimation(anim);

    }

    public void clearImageAnimation() {
        mImageView.clearAnimation();
    }
}
