/*
 * Draws one dot per count reported by the ViewFlow's getViewsCount, filled for the current
 * position and outlined for the others, as a centered row. setViewFlow triggers a remeasure, and
 * each onSwitched from the ViewFlow triggers a redraw.
 */
package com.lorvatia.mrj.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** 轮播图的圆点指示器，当前页为实心 */
public class CircleFlowIndicator extends View implements FlowIndicator {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private ViewFlow viewFlow;
	private int current;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The radius is 4 dp, and the outline stroke is a quarter of it.
		radius = 4 * getResources().getDisplayMetrics().density;
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(radius / 4);
	}

	@Override
	public void setViewFlow(ViewFlow view) {
		viewFlow = view;
		requestLayout();
		invalidate();
	}

	@Override
	public void onSwitched(View view, int position) {
		current = position;
		invalidate();
	}

	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = viewFlow == null ? 0 : viewFlow.getViewsCount();
		// Each dot takes three radii of width, so 3 dots at density 2 (radius 8) need 72 px plus
		// padding.
		setMeasuredDimension(resolveSize((int) (count * radius * 3) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize((int) (radius * 3) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = viewFlow == null ? 0 : viewFlow.getViewsCount();
		float step = radius * 3, x = (getWidth() - step * (count - 1)) / 2;
		for (int i = 0; i < count; i++) {
			// Positions past count wrap through %. With count 0 the loop never runs, so no
			// division by zero happens.
			paint.setStyle(i == current % count ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
		}
	}
}
