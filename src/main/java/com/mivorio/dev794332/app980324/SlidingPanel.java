/*
 * A LinearLayout that holds a configurable animation duration and a fade animation loaded from
 * resources, with a listener that hides the panel by setting it GONE once an animation ends.
 * SavedState carries one int through a Parcel, written and read after the superclass state.
 */
package com.mivorio.dev794332.app980324;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;
	
	static class SavedState extends BaseSavedState
	{
		private SavedState(Parcel p_in)
		{
			super(p_in);

			// The value is read after super so that it comes from the same place writeToParcel put
			// it; the two orders must stay matched.
			value = p_in.readInt();
		}

		@Override
		public void writeToParcel(Parcel p_out, int p_flags)
		{
			super.writeToParcel(p_out, p_flags);

			p_out.writeInt(value);
		}

		/**
		 * The framework rebuilds SavedState through this CREATOR, which is the only path to the
		 * private constructor.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SlidingPanel.SavedState>()
			{
				@Override
				public SlidingPanel.SavedState createFromParcel(Parcel p_in)
				{
					return new SlidingPanel.SavedState(p_in);
				}

				@Override
				public SlidingPanel.SavedState[] newArray(int p_size)
				{
					return new SlidingPanel.SavedState[p_size];
				}
			};
		
		int value;
	}
	
	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		
		// Duration falls back to 300, the same as the field default.
		this.duration = styled.getInt(R.styleable.SlidingPanel_duration, 300);
		
		styled.recycle();
		
		this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		
		@Override
		public final void onAnimationStart(Animation p_animation) {
		}
		
		@Override
		public final void onAnimationRepeat(Animation p_animation) {
		}
		
		@Override
		public final void onAnimationEnd(Animation p_animation) {
			// GONE hides the panel and also removes it from layout once the animation it listens
			// to finishes.
			SlidingPanel.this.setVisibility(View.GONE);
		}
	};
}
