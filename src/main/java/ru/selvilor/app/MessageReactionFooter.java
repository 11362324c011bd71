/*
 * Flows reaction chips left to right, with the time stamp kept as the last child, and starts a new
 * row when a child no longer fits. The stamp is right-aligned on its row. onMeasure computes every
 * child's rectangle into a list indexed like the children, and onLayout applies it, so layout
 * depends on a measure pass over the current children. chip always inserts ahead of the stamp.
 */
package ru.selvilor.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/** Places chips inline with the time stamp and wraps only within the bubble. */
final class MessageReactionFooter extends ViewGroup {
	private TextView stamp;
	private final ArrayList<int[]> positions = new ArrayList<>();

	MessageReactionFooter(Context context) {
		super(context);
		setClipChildren(false);
	}

	private int dp(int value) {
		return Design.dp(getContext(), value);
	}

	/**
	 * addView needs the stamp to have no parent; MessageBubbleLayout.reactions detaches it before
	 * calling this.
	 */
	void stamp(TextView stampView) {
		stamp = stampView;
		if (stamp != null) {
			stamp.setSingleLine(true);
			addView(stamp);
		}
	}

	void chip(View chip) {
		// Chips are inserted immediately before the time stamp.
		int index = stamp == null ? getChildCount() : indexOfChild(stamp);
		addView(chip, index);
	}

	@Override protected void onMeasure(int spec, int heightSpec) {
		// An unspecified width uses a very large bound, so the whole content fits on one row.
		int available = MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED
			? (1 << 29) - 1 : MeasureSpec.getSize(spec);
		int width = 0;
		int visible = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			child.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// The first pass sums widths with a 4 dp gap between chips and 8 dp before the stamp;
			// resolveSize then caps that single-row width by the spec.
			int gap = visible++ == 0 ? 0 : dp(child == stamp ? 8 : 4);
			width += gap + child.getMeasuredWidth();
		}
		int contentWidth = resolveSize(width, spec);
		positions.clear();
		int x = 0;
		int y = 0;
		int line = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				// GONE children still get an entry, so list indices line up with child indices in
				// onLayout.
				positions.add(new int[]{0, 0, 0, 0});
				continue;
			}
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			int gap = x == 0 ? 0 : dp(child == stamp ? 8 : 4);
			// A child that does not fit starts a new row 3 dp below the tallest item of the
			// current row. The first item of a row never wraps, so an oversized child stays alone
			// on its row.
			if (x > 0 && x + gap + childWidth > contentWidth) {
				x = 0;
				y += line + dp(3);
				line = 0;
				gap = 0;
			}
			// Right-align only the time stamp; reactions keep normal reading
			// order from the left edge.
			int left = Math.max(x + gap,
				child == stamp
					? contentWidth - childWidth : 0);
			// Example: contentWidth 100, stamp width 30 and x 40 give left = max(48, 70) = 70,
			// placing the stamp at 70–100.
			positions.add(new int[]{left, y, childWidth, childHeight});
			x = left + childWidth;
			line = Math.max(line, childHeight);
		}
		// Vertically centre each item on its already-determined line.
		for (int[] pos : positions) {
			int lineHeight = 0;
			for (int[] other : positions)
				if (other[1] == pos[1])
					lineHeight = Math.max(lineHeight, other[3]);
			// Items with the same top y count as one line and are shifted down by half the
			// difference to the tallest; a 20 px chip on a 30 px line moves down 5.
			pos[1] += (lineHeight - pos[3]) / 2;
		}
		// The height is the last row's top plus its tallest item.
		setMeasuredDimension(contentWidth,
			resolveSize(y + line, heightSpec));
	}

	@Override protected void onLayout(boolean changed, int left,
	                                  int top, int right, int bottom) {
		// Both counts bound the loop, so children added since the last measure are not placed
		// until the next one.
		for (int i = 0; i < getChildCount() && i < positions.size(); i++) {
			int[] pos = positions.get(i);
			getChildAt(i).layout(pos[0], pos[1],
				pos[0] + pos[2], pos[1] + pos[3]);
		}
	}
}
