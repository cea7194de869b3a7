package com.telretra.tigrignaaudiobible;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that can take one or both of its dimensions from the drawable's aspect ratio. It can
 * also cap its size at a multiple of the size of an ancestor view with a given id.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit set: 0x1 adjusts width, 0x2 adjusts height, and 0x3 adjusts
		// both. An absent value gives 0, so neither is adjusted.
		adjustWidth  = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0x0) & 0x1) == 0x1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0x0) & 0x2) == 0x2;
		ratioViewId  = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
		// Both ratios default to 1.0, and the ancestor cap is only applied when at least one of
		// them differs from 1.
		widthRatio   = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio  = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		// These are the sizes offered by the parent minus padding; padding is added back when the
		// final spec is built.
		double measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// If the resource id of a view to base the dimensions of this one was specified, search
		// through the parent views until we find that view, then calculate the max width/height we
		// are allowed to be based on the size of that view and the specified width/height ratio(s).
		if ((ratioViewId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1)))
		{
			// Search up the chain of parent views to find our imageViewRatio view; stop at the
			// first parent that is not a view.
			for (View view = (this.getParent() instanceof View) ? (View) this.getParent() : null; view != null;
					view = (view.getParent() instanceof View) ? (View) view.getParent() : null)
			{
				// If we've found our imageViewRatio view, calculate our new measured width/height,
				// then break out of the loop.
				if (view.getId() == ratioViewId)
				{
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					if (layoutParams != null)
					{
						// Calculate max allowed width.
						double newWidth = 0;
						// An explicit layout size wins; MATCH_PARENT and WRAP_CONTENT are
						// negative, so the ancestor's size from its last measure pass is used
						// instead. Example: width 400, ratio 0.5, padding 20 gives a cap of 180.
						if (layoutParams.width > 0)	newWidth = layoutParams.width * widthRatio - paddingWidth;
						else				newWidth = view.getMeasuredWidth() * widthRatio - paddingWidth;
						
						// Calculate max allowed height.
						double newHeight = 0;
						if (layoutParams.height > 0)	newHeight = layoutParams.height * heightRatio - paddingHeight;
						else				newHeight  = view.getMeasuredHeight() * heightRatio - paddingHeight;
						
						// If we were able to successfully calculate a new max width and our measured
						// width exceeds it, limit our measured width to it.
						//
						// Likewise, if we were able to successfully calculate a new max height and our
						// measured height exceeds it, limit our measured height to it.
						//
						if ((newWidth > 0) && (measuredWidth > newWidth))
							measuredWidth = newWidth;
						
						// A cap of zero or less is treated as unknown and never shrinks the view.
						if ((newHeight > 0) && (measuredHeight > newHeight))
							measuredHeight = newHeight;
					}
					// The search stops at the first ancestor with the id, even when it has no
					// layout params.
					break;
				}
			}
		}

		// If the drawable is null, just call super and return that for our max
		// width/height. If the drawable is not null, retrieve its intrinsic width/height
		// if needed.
		Drawable d = getDrawable();
		// Without a drawable there is no aspect ratio, so any ancestor cap computed above is
		// ignored.
		if (d == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// If both flags are set, scale the drawable's intrinsic width and height to fit
		// within the measured width and height.
		//
		// Otherwise, if only adjustWidth is set, deduce the height from the measured width.
		//
		// Otherwise, if only adjustHeight is set, deduce the width from the measured height.
		if (adjustWidth && adjustHeight)
		{
			// Get the intrinsic width and height of the drawable and if either is not defined
			// (i.e., <= 0), just call super and return.
			double dWidth = d.getIntrinsicWidth();
			double dHeight = d.getIntrinsicHeight();
			// Drawables without an intrinsic size report -1 here, so both values must be positive
			// before dividing by them.
			if ((dWidth <= 0) || (dHeight <= 0))
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
	
			// Calculate the ratio between our max (measured) width of the view and the
			// drawable's intrinsic width.
			double widthScale = measuredWidth / dWidth;
			widthScale = Math.abs(widthScale);
	
			// Calculate the ratio between our max (measured) height of the view and the
			// drawable's intrinsic height.
			// Keep everything positive for ease of use.
			double heightScale = measuredHeight / dHeight;
			heightScale = Math.abs(heightScale);
	
			// Use the MINIMUM of the orientation-specific height and width scales as the scale
			// to use for resizing the dimension of the drawable that is exceeding our max width
			// or max height.
			// The smaller scale keeps both sides inside the space, and it may be above 1, which
			// enlarges small drawables. Example: 300x200 space, 100x50 drawable: scales 3 and 4,
			// so 3 gives 300x150.
			double scale = Math.min(widthScale, heightScale);
	
			// Calculate the new width and height based on the scale and the drawables dimensions.
			double width = (dWidth * scale + 0.5);
			double height = (dHeight * scale + 0.5);
			
			// Pass the computed dimensions + the padding offset to the super's handler.
			super.onMeasure(MeasureSpec.makeMeasureSpec((int)width + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)height + paddingHeight, MeasureSpec.EXACTLY));
			return;
		}
		else if (adjustWidth)
		{
			// If the drawable's intrinsic width is less than or equal to 0, just call
			// super and return.
			double dWidth = d.getIntrinsicWidth();
			if (dWidth <= 0)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		
			// Get the intrinsic height of the drawable.
			double dHeight = d.getIntrinsicHeight();
			
			// Calculate the new width and height based on the max width and the drawables dimensions.
			double width = measuredWidth;
			// Height follows the width at the drawable's ratio. Example: width 300, drawable
			// 100x50 gives height 150; the width spec passes through unchanged.
			double height = (width * dHeight) / dWidth;
			
			// Pass the computed dimensions + the padding offset to the super's handler.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(height + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
			return;
		}
		else if (adjustHeight)
		{
			// If the drawable's intrinsic height is less than or equal to 0, just call
			// super and return.
			double dHeight = d.getIntrinsicHeight();
			if (dHeight <= 0)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			// Get the intrinsic width of the drawable.
			double dWidth = d.getIntrinsicWidth();
		
			// Calculate the new width and height based on the max height and the drawables dimensions.
			double height = measuredHeight;
			// Width follows the height at the drawable's ratio. Example: height 150, drawable
			// 100x50 gives width 300.
			double width = (height * dWidth) / dHeight;
			
			// Pass the computed dimensions + the padding offset to the super's handler.
			super.onMeasure(MeasureSpec.makeMeasureSpec((int)(width + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			return;
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
