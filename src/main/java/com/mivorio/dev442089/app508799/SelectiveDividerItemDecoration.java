/*
 * Draws list dividers in a RecyclerView laid out by a LinearLayoutManager, letting each view
 * holder choose whether it gets one. getItemOffsets reserves room above (vertical) or before
 * (horizontal) each item past position 0 whose holder allows a divider, plus edge spacing for the
 * first counted item and the last item. onDraw then paints the theme's list divider into part of
 * that room. Both methods use shouldDrawDivider and skip position 0, so the reserved space and the
 * drawn dividers line up.
 */
package com.mivorio.dev442089.app508799;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
  // selector interface
  public interface DividerAware {
    /**
     * A view holder implements this to choose its own divider; true means room is reserved and a
     * divider drawn before that item.
     */
    boolean isDividerEnabled();
  }

  private Drawable divider;
  private int orientation;
  /**
   * Applies to holders that don't implement DividerAware; nothing in this class assigns it, so it
   * keeps Java's default false and those items get no divider.
   */
  private boolean showDividerByDefault;

  private int basePadding;
  private int spacing;
  /**
   * When true, edge spacing goes to position 1 instead of position 0.
   */
  private boolean skipFirstItem;

  public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
    // Reads the theme's listDivider drawable; the TypedArray is recycled straight after and must
    // not be touched past that point.
    final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{ android.R.attr.listDivider });
    this.divider = a.getDrawable(0);
    a.recycle();
    if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
      throw new IllegalArgumentException("invalid orientation");
    }
    this.orientation = orientation;
    this.skipFirstItem = true;
    this.basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
    // Edge spacing starts equal to basePadding, so the first counted item gets that padding twice
    // above its divider.
    this.spacing = basePadding;
  }

  private boolean shouldDrawDivider(View view, RecyclerView parent) {
    RecyclerView.ViewHolder h = parent.getChildViewHolder(view);
    if (h instanceof DividerAware) {
      return ((DividerAware)h).isDividerEnabled();
    }
    return showDividerByDefault;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int itemPosition = parent.getChildLayoutPosition(view);
    int itemCount = parent.getAdapter().getItemCount();
    int skip = skipFirstItem ? 1 : 0;

    int topSpacing = 0;
    int bottomSpacing = 0;
    // With skipFirstItem true, skip is 1, so position 1 gets top spacing and the last position
    // gets bottom spacing; because of the else-if, a two-item list, where position 1 is both, gets
    // only the top spacing.
    if (itemPosition == skip) {
      topSpacing = spacing;
    } else if (itemPosition == itemCount - 1) {
      bottomSpacing = spacing;
    }

    // Position 0 never reserves divider room, matching onDraw, which draws none above it.
    if (itemPosition > 0 && shouldDrawDivider(view, parent)) {
      // Example: vertical, divider height 2 px, material_padding 16 px, position 1: top offset = 2
      // + 16 + 16 = 34; a middle item gets 2 + 16 = 18.
      int padding = topSpacing + basePadding;
      if (this.orientation == LinearLayoutManager.VERTICAL) {
        outRect.set(0, this.divider.getIntrinsicHeight(), 0, 0);
        outRect.set(0, this.divider.getIntrinsicHeight() + padding, 0, bottomSpacing);
      } else {
        outRect.set(this.divider.getIntrinsicWidth(), 0, 0, 0);
        // In horizontal mode the top and bottom spacing become the left and right offsets.
        outRect.set(this.divider.getIntrinsicWidth() + padding, 0, bottomSpacing, 0);
      }
    } else {
      // Items without a divider, including position 0, keep only edge spacing, which is zero for
      // middle items.
      if (this.orientation == LinearLayoutManager.VERTICAL) {
        outRect.set(0, topSpacing, 0, bottomSpacing);
      } else {
        outRect.set(topSpacing, 0, bottomSpacing, 0);
      }
    }
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    if (this.orientation == LinearLayoutManager.VERTICAL) {
      int left = parent.getPaddingLeft();
      int right = parent.getWidth() - parent.getPaddingRight();
      int childCount = parent.getChildCount();
      int top;
      int size = this.divider.getIntrinsicHeight();
      // Every visible child but position 0 may have a divider, drawn in the room reserved above it.
      for (int i = 0; i < childCount; i++) {
        View child = parent.getChildAt(i);
        if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
          RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
          // Adds 0.5 before truncating, so the divider follows a translated child, as during item
          // animations.
          top = (int) (child.getTranslationY() + 0.5f);
          // The divider sits directly above the child's top margin; the padding reserved in
          // getItemOffsets lies above it, towards the previous item.
          top = child.getTop() - params.topMargin - size + top;
          this.divider.setBounds(left, top, right, top + size);
          this.divider.draw(c);
        }
      }
    } else {
      int left;
      int top = parent.getPaddingTop();
      int bottom = parent.getHeight() - parent.getPaddingBottom();
      int childCount = parent.getChildCount();
      // Horizontal dividers are as wide as the intrinsic width that getItemOffsets reserves.
      int size = this.divider.getIntrinsicWidth();
      for (int i = 0; i < childCount; i++) {
        View child = parent.getChildAt(i);
        if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
          RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
          left = (int) (child.getTranslationX() + 0.5f);
          // Same placement as the vertical case, immediately left of the child's left margin.
          left = child.getLeft() - params.leftMargin - size + left;

          this.divider.setBounds(left, top, left + size, bottom);
          this.divider.draw(c);
        }
      }
    }
  }
}
