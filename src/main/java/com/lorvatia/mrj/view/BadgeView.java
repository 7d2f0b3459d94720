/*
 * A small label with white text shown over a corner of another view. The constructor puts a new
 * FrameLayout in the target's place and adds both the target and the badge to it, so they can
 * overlap. The badge starts hidden, and show and hide toggle it. Position and margin both edit one
 * shared layout params object and reapply it.
 */
package com.lorvatia.mrj.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** 显示在目标控件角上的标记 */
public class BadgeView extends TextView {
	private static final int[] GRAVITY = { Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
			Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER };
	private final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);

	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(Color.WHITE);
		setTextSize(10);
		setGravity(Gravity.CENTER);
		setVisibility(View.GONE);
		// 用FrameLayout替换目标控件，把目标和标记放进去
		ViewGroup parent = (ViewGroup) target.getParent();
		ViewGroup.LayoutParams targetLp = target.getLayoutParams();
		int index = parent.indexOfChild(target);
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		parent.addView(container, index, targetLp);
		container.addView(target, new FrameLayout.LayoutParams(targetLp.width, targetLp.height));
		container.addView(this, lp);
	}

	/** 1左上 2右上 3左下 4右下 5居中 */
	public void setBadgePosition(int position) {
		// position must be 1 to 5; any other value throws ArrayIndexOutOfBoundsException.
		lp.gravity = GRAVITY[position - 1];
		setLayoutParams(lp);
	}

	public void setBadgeMargin(int horizontal, int vertical) {
		lp.setMargins(horizontal, vertical, horizontal, vertical);
		setLayoutParams(lp);
	}

	public void setBadgeBackgroundColor(int color) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(color);
		// A radius far larger than any badge height fully rounds both ends.
		d.setCornerRadius(1000);
		setBackgroundDrawable(d);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
