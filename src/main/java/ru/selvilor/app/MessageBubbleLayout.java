/*
 * A vertical bubble that can take its time stamp out of its original parent and hand it to a
 * reaction footer. When the footer is removed, it puts the stamp back into the remembered parent
 * at the remembered index. messageStamp must run before reactions, because reactions moves
 * whatever stamp was recorded. onMeasure sizes the bubble to its widest child within the available
 * width rather than always filling it.
 */
package ru.selvilor.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A message bubble whose time stamp can move into a reaction footer. */
final class MessageBubbleLayout extends LinearLayout {
	private ViewGroup stampHome;
	private TextView stamp;
	private int stampIndex;
	private MessageReactionFooter footer;
	MessageBubbleLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	void messageStamp(TextView view) {
		stamp = view;
		// The parent and index are captured here while the stamp still sits in its home; calling
		// this again after the stamp has moved would record the footer as its home.
		stampHome = (ViewGroup) stamp.getParent();
		stampIndex = stampHome == null ? 0 :
			stampHome.indexOfChild(stamp);
	}

	void reactions(MessageReactionFooter view) {
		// Detach the time stamp and any previous footer first, so a rebind
		// never attaches them twice.
		if (stamp != null && stamp.getParent() instanceof ViewGroup)
			((ViewGroup) stamp.getParent()).removeView(stamp);
		if (footer != null) removeView(footer);
		footer = view;
		if (footer != null) {
			footer.stamp(stamp);
			addView(footer, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		} else if (stamp != null && stampHome != null) {
			// The index is clamped because the home may now hold fewer children; index 3 with 2
			// children inserts at 2.
			stampHome.addView(stamp,
				Math.min(stampIndex, stampHome.getChildCount()));
		}
	}

	@Override protected void onMeasure(int spec, int heightSpec) {
		int mode = MeasureSpec.getMode(spec);
		// An unspecified width falls back to the screen width, so wrapping children still get a
		// bound.
		int maxWidth = mode == MeasureSpec.UNSPECIFIED
			? getResources().getDisplayMetrics().widthPixels
			: MeasureSpec.getSize(spec);
		int horizontal = getPaddingLeft() + getPaddingRight();
		int requested = getSuggestedMinimumWidth();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			LayoutParams p = (LayoutParams) child.getLayoutParams();
			int availableWidth = Math.max(0,
				maxWidth - horizontal - p.leftMargin - p.rightMargin);
			// Fixed-width children are measured exactly, capped to the room left after padding and
			// margins; match or wrap widths get AT_MOST that room, and non-fixed heights are
			// unspecified.
			int width = p.width >= 0 ? Math.min(availableWidth, p.width)
				: availableWidth;
			child.measure(
				MeasureSpec.makeMeasureSpec(width, p.width >= 0
					? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(Math.max(0, p.height),
					p.height >= 0 ? MeasureSpec.EXACTLY
						: MeasureSpec.UNSPECIFIED));
			requested = Math.max(requested,
				child.getMeasuredWidth() + horizontal +
					p.leftMargin + p.rightMargin);
		}
		// An exact spec uses the full width; otherwise the widest child plus padding and margins
		// is used, so a 200 px child with 16 px padding gives 216 if maxWidth allows.
		int measuredWidth = mode == MeasureSpec.EXACTLY ? maxWidth
			: Math.min(maxWidth, requested);
		super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
			heightSpec);
	}
}
