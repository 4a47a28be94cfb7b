/*
 * Slides a view out of place and back in as its ScrollListener base reports hide and show events.
 * Hiding moves the view upward by its own height over 150 ms and then sets it GONE; showing makes
 * it VISIBLE and moves it down from that offset. The animating flag is set when a slide starts and
 * cleared when it ends. A request that arrives during an animation is dropped, not queued.
 * cancelAnimation stops the last animation that was started.
 */
package com.dorrelor.explorer.helper;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.RecyclerView;

public class ViewScrollHelper extends ScrollListener
{
	private View view;
	private Animation animation;
	private boolean animating;

	public ViewScrollHelper(RecyclerView rv, View view)
	{
		super(rv);
		this.view = view;
	}
	public ViewScrollHelper(View view)
	{
		super();
		this.view = view;
	}

	@Override
	public void onHide()
	{
		super.onHide();

		hide();
	}
	@Override
	public void onShow()
	{
		super.onShow();

		show();
	}

	private void hide()
	{
		try
		{
			// Hiding a view that is already hidden, or one that is still sliding, does nothing.
			if(!animating && view.getVisibility() == View.VISIBLE)
			{
				animating = true;

				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1);
				animation.setInterpolator(new FastOutSlowInInterpolator());
				animation.setDuration(150);
				animation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						animating = false;
						// GONE is set only after the slide, so the view stays drawn while it
						// moves.
						view.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) { }

					@Override
					public void onAnimationStart(Animation animation) { }
				});

				view.startAnimation(animation);
			}
		}
		catch(Exception e)
		{
			// Resets the flag if setup throws, so later hide and show calls are not blocked.
			animating = false;
		}
	}
	private void show()
	{
		try
		{
			if(!animating && view.getVisibility() != View.VISIBLE)
			{
				animating = true;

				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0);
				animation.setInterpolator(new FastOutSlowInInterpolator());
				animation.setDuration(150);
				animation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
						// Made visible at the start because a GONE view would not draw the
						// slide-in.
						view.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						animating = false;
					}

					@Override
					public void onAnimationRepeat(Animation animation) { }
				});

				view.startAnimation(animation);
			}
		}
		catch(Exception e)
		{
			animating = false;
		}
	}
	public void cancelAnimation()
	{
		try
		{
			if(animation != null)
				animation.cancel();
		}
		catch(Exception ignored) { }
	}
}
