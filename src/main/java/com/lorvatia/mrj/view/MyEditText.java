/*
 * Calls one listener when editing ends, whether focus is lost or the keyboard's action key is
 * pressed.
 */
package com.lorvatia.mrj.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

/** 编辑结束(失去焦点或按下输入法动作键)时回调 */
public class MyEditText extends EditText {
	private OnFinishComposingListener listener;

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnFinishComposingListener(OnFinishComposingListener listener) {
		this.listener = listener;
	}

	@Override
	public void onEditorAction(int actionCode) {
		super.onEditorAction(actionCode);
		// 清除焦点后由onFocusChanged回调一次
		if (isFocused()) {
			clearFocus();
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (!focused && listener != null) {
			listener.finishComposing();
		}
	}

	public interface OnFinishComposingListener {
		void finishComposing();
	}
}
