package com.mivorio.dev442089.app508799;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Draw scaled images that aren't distorted. One layout dimension
 * must be MATCH_PARENT or fixed size while the other dimension must
 * be WRAP_CONTENT. One image dimension is adjusted to match the space
 * available without distorting the image aspect ratio.
 *
 * Depending upon the layout the image may not be correctly sized.
 * In this case try specifying the id of the parent or ancestor View in
 * the <code>parentId</code> attribute. The actual parent View size minus
 * padding will be used. Use <code>x</code> and <code>y</code> to resize
 * the parent View. These are decimals, for example, 1.0 means 100 per cent
 * and 0.5 means half.
 *
 * <p><code>&lt;AspectRatioImageView
 *        android:id="@+id/image_view"
 *        android:layout_width="match_parent"
 *        android:layout_height="wrap_content"
 *        android:scaleType="centerInside"
 *        <b>ns:parentId</b>="@+id/parent_view"
 *        <b>ns:adjust</b>="both"
 *        /&gt;</code>
 */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustHeight, adjustWidth;
	private final int parentId;
	private final double widthRatio, heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
		final int adjust = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
		// Bit 0 of the adjust flag enables height adjustment and bit 1 width adjustment, so a
		// value of 3 enables both.
		adjustHeight = (adjust & 1) == 1;
		adjustWidth = (adjust & 2) == 2;
		// -1 means no parentId was given, which disables the ancestor size lookup in onMeasure.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		// Ratios default to 1.0, and onMeasure skips the ancestor lookup unless at least one ratio
		// differs from 1.0.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray is recycled only after every value has been copied into the final fields.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int wmode = MeasureSpec.getMode(widthMeasureSpec);
		final int hmode = MeasureSpec.getMode(heightMeasureSpec);
		final int wsize = MeasureSpec.getSize(widthMeasureSpec);
		final int hsize = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingHoriz = getPaddingLeft() + getPaddingRight();
		final int paddingVert = getPaddingTop() + getPaddingBottom();
		// Padding is removed here and added back after scaling, so only the content area keeps the
		// image's aspect ratio.
		double availableWidth = wsize - paddingHoriz;
		double availableHeight = hsize - paddingVert;
		// The ancestor is only consulted when parentId is set and a ratio other than 1.0 is given.
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (View)getParent();
			while (parent != null) {
				if (parent.getId() == parentId) {
					final ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are not positive, so the measured width from the last pass is used
						// instead.
						final double parentWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
						final double w = widthRatio * parentWidth - paddingHoriz;
						final double parentHeight = params.height > 0 ? params.height : parent.getMeasuredHeight();
						final double h = heightRatio * parentHeight - paddingVert;
						// The ancestor can only shrink the available space, never grow it, and a
						// non-positive result is ignored. For example, widthRatio 0.5 on a 600px
						// parent with 20px of padding gives w = 280.
						if (w > 0 && availableWidth > w)
							availableWidth = w;
						if (h > 0 && availableHeight > h)
							availableHeight = h;
					}
					break;
				}
				parent = (View)parent.getParent();
			}			
		}	
		final Drawable d = this.getDrawable();
		if (d != null) {
			if (adjustHeight && adjustWidth) {
				double dwidth = d.getIntrinsicWidth();
				double dheight = d.getIntrinsicHeight();
				if (dwidth > 0 && dheight > 0) {
					// The smaller of the two scale factors fits the image inside both limits. For
					// example, a 200x100 image in a 400x400 space scales by min(2, 4) = 2, giving
					// 400x200.
					// A side measured as unspecified (a scrolling parent) sets no limit.
					double ratio = Math.abs(availableWidth / dwidth);
					if (wmode == MeasureSpec.UNSPECIFIED)
						ratio = Math.abs(availableHeight/dheight);
					else if (hmode != MeasureSpec.UNSPECIFIED)
						ratio = Math.min(ratio, Math.abs(availableHeight/dheight));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)((dwidth * ratio) + 0.5) + paddingHoriz, MeasureSpec.EXACTLY),	
							MeasureSpec.makeMeasureSpec((int)((dheight * ratio) + 0.5) + paddingVert, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double dwidth = d.getIntrinsicWidth();
				// A zero or negative intrinsic width, such as from a color drawable, would divide
				// by zero, so the standard measure is used instead.
				if (dwidth > 0) {
					final double dheight = d.getIntrinsicHeight();		
					// The width spec is passed on unchanged, and the height is derived from it.
					// For example, 300 available with a 4:3 image gives 300*3/4 = 225 plus
					// vertical padding.
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)((availableWidth * dheight / dwidth) + 0.5) + paddingVert, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				final double dwidth = d.getIntrinsicWidth();
				final double dheight = d.getIntrinsicHeight();
				// A non-positive intrinsic height falls back to the standard measure so the
				// division never runs with zero.
				if (dheight > 0) {
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)((availableHeight * dwidth / dheight) + 0.5) + paddingHoriz, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
