/*
 * A LinearLayout that reads a slide duration from its XML attributes and loads a fade animation
 * when built. Its SavedState carries a visibility value through a Parcel, and its animation
 * listener sets the panel to GONE once an attached animation ends.
 */
package com.mivorio.dev442089.app508799;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean animating = false;
    private Animation slideAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);


        TypedArray a = context.obtainStyledAttributes(
              attrs,
              R.styleable.SlidingPanel,
              0, 0);

        // Defaults to 300 ms when absent.
        duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);

        a.recycle();

        // Loaded once per instance, after the attributes are read.
        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * Private, so instances are rebuilt from a parcel only through CREATOR.
         */
        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override public void writeToParcel(Parcel destination, int flags) {
            // The superclass state is written before visibility, matching the read order in the
            // parcel constructor; swapping either side would misread the data.
            super.writeToParcel(destination, flags);
            destination.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }


    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation anim) {
            // Hides the panel and frees its layout space when the animation finishes; start and
            // repeat events need no action.
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation anim) {

        }

        @Override
        public final void onAnimationStart(Animation anim) {

        }

    };
}
