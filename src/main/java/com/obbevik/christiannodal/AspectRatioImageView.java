package com.obbevik.christiannodal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that adjusts its width and/or height to maintain its aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
	/** Whether the height is adjusted to the width (bit 1 of the adjustment attribute) */
	private final boolean adjustWidth;
	/** Whether the width is adjusted to the height (bit 2 of the adjustment attribute) */
	private final boolean adjustHeight;
	/** The ID of the ancestor view whose size limits this view's size */
	private final int parentViewId;
	/** The fraction of the parent view's width that this view may use */
	private final double widthRatio;
	/** The fraction of the parent view's height that this view may use */
	private final double heightRatio;
    
	/**
	 * Constructor
	 * @param context The context executing this code
	 * @param attrs The set of attributes for this view
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		// Passes defStyle 0, so only the layout's attributes and the theme supply values.
		this(context, attrs, 0);
	} // end AspectRatioImageView(2-parameter)
	
	/**
	 * Constructor
	 * @param context The context executing this code
	 * @param attrs The set of attributes for this view
	 * @param defStyle Indicates the default style for this view
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray aarArray = context.obtainStyledAttributes(attrs, 
			R.styleable.AspectRatioImageView, defStyle, 0);
		// Adjustment flags are bits: 1 sets adjustWidth, 2 sets adjustHeight, 3 sets both, and 0
		// (the default) disables both.
		int adjustmentType = aarArray.getInt(R.styleable.AspectRatioImageView_ariv_adjust, 0);
		adjustWidth = (adjustmentType & 1) == 1;
		adjustHeight = (adjustmentType & 2) == 2;
		parentViewId = aarArray.getResourceId(R.styleable.AspectRatioImageView_ariv_parentId, View.NO_ID);
		widthRatio = aarArray.getFloat(R.styleable.AspectRatioImageView_ariv_widthRatio, 1.0f);
		heightRatio = aarArray.getFloat(R.styleable.AspectRatioImageView_ariv_heightRatio, 1.0f);
		// The TypedArray must not be touched after recycle(), so every value is read first.
		aarArray.recycle();
	} // end AspectRatioImageView(3-parameter)
	
	/**
	 * Implements the <code>onMeasure()</code> method
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		// Padding is removed so the aspect ratio applies to the content area; it is added back
		// when the exact specs are built.
		int pWidth = getPaddingLeft() + getPaddingRight();
		int pHeight = getPaddingTop() + getPaddingBottom();
		double newWidth = MeasureSpec.getSize(widthMeasureSpec) - pWidth;
		double newHeight = MeasureSpec.getSize(heightMeasureSpec) - pHeight;
		// If a parent view has been specified, make sure this view's dimensions stay small
		// enough so as not to exceed the parent.
		if ((parentViewId != View.NO_ID) && 
		    ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// With both ratios at 1.0 the ancestor is never looked up, even when parentViewId is
			// set.
			ViewParent myParent = getParent();
			while (myParent != null) {
				if (myParent instanceof View) {
					View myParentView = (View) myParent;
					if (myParentView.getId() == parentViewId) {
						ViewGroup.LayoutParams parentParams = myParentView.getLayoutParams();
						if (parentParams != null) {
							// A positive layout width is a fixed size; MATCH_PARENT and
							// WRAP_CONTENT are negative, so the ancestor's last measured width is
							// used instead. Example: width 600, widthRatio 0.5, padding 20 gives
							// maxWidth 280.
							double pValue = (parentParams.width > 0)? parentParams.width :
								myParentView.getMeasuredWidth();
							double maxWidth = (pValue * widthRatio) - pWidth;
							double maxHeight;
							if (parentParams.height > 0) {
								maxHeight = (parentParams.height * heightRatio) - pHeight;
							} // end if we can get the parent height directly
							else {
								maxHeight = (myParentView.getMeasuredHeight() * heightRatio) -
											pHeight;
							} // end else get the parent height from the measured parent
							// A non-positive limit, such as from an unmeasured ancestor, leaves
							// the size uncapped.
							if ((maxWidth > 0) && (newWidth > maxWidth)) {
								newWidth = maxWidth;
							} // end if the width exceeds the maximum
							if ((maxHeight > 0) && (newHeight > maxHeight)) {
								newHeight = maxHeight;
							} // end if the height exceeds the maximum
						} // end if we have a parent with params
						// The search stops at the first ancestor with a matching ID, even if it
						// has no layout params.
						break;
					} // end if we have a matching parent
				} // end if this parent is a View
				myParent = myParent.getParent();
			} // end loop over parents
		} // end if we need to check the parent dimensions
		
		Drawable myDrawable = getDrawable();
		if (myDrawable != null) {
			if (adjustWidth && adjustHeight) {
				double drawableWidth = myDrawable.getIntrinsicWidth();
				double drawableHeight = myDrawable.getIntrinsicHeight();
				if ((drawableWidth > 0) && (drawableHeight > 0)) {
					// The smaller scale lets the drawable fit both ways. Example: 400x300
					// available and a 200x100 drawable give min(2, 3) = 2, so 400x200.
					double scale = Math.min(Math.abs(newWidth / drawableWidth), 
						                    Math.abs(newHeight / drawableHeight));
					drawableWidth *= scale;
					drawableHeight *= scale;
					// Adding 0.5 before the int cast rounds to the nearest pixel; EXACTLY makes
					// ImageView take this size.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(
							(int) (drawableWidth + 0.5) + pWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
							(int) (drawableHeight + 0.5) + pHeight, MeasureSpec.EXACTLY));
				} // end if we got some non-zero sizes
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} // end else drawable doesn't have proper intrinsic dimensions
			} // end if we're supposed to adjust to fit in both directions
			else if (adjustWidth) {
				double drawableWidth = myDrawable.getIntrinsicWidth();
				// Drawables without an intrinsic size report -1, so only a positive width is used
				// for scaling.
				if (drawableWidth > 0) {
					double drawableHeight = myDrawable.getIntrinsicHeight();
					// The height is forced, and the width keeps its spec's mode at the size capped
					// above. Example: width 300 and a 200x100 drawable give height 150.
					newHeight = newWidth * drawableHeight / drawableWidth;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (newWidth + 0.5) + pWidth,
						                            MeasureSpec.getMode(widthMeasureSpec)),
						MeasureSpec.makeMeasureSpec(
						(int) (newHeight + 0.5) + pHeight, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} // end if we're adjusting width to fit
			else if (adjustHeight) {
				double drawableHeight = myDrawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					double drawableWidth = myDrawable.getIntrinsicWidth();
					// The reverse of the case above: width follows height, and the height keeps
					// its spec's mode at the capped size.
					newWidth = newHeight * drawableWidth / drawableHeight;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (newWidth + 0.5) + pWidth, 
						                            MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (newHeight + 0.5) + pHeight,
						                            MeasureSpec.getMode(heightMeasureSpec)));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} // end if we're adjusting height to fit
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} // end if we have some image data
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	} // end onMeasure()

} // end AspectRatioImageView class
