/*
 * Adds a clear icon to the right end of a text field, shown only while the field has focus and
 * holds text; a touch released over the icon empties the field. The text watcher and focus changes
 * both call setDrawable, so the icon is recomputed after every edit and every focus move.
 */
package com.obrobex.news;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带删除按钮的输入框：有焦点且有文字时右侧显示删除图标，点击图标清空文字
 */
public class EditTextWithDel extends EditText {
	private Drawable imgClear;

	public EditTextWithDel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Loaded once; its intrinsic width also sets the width of the tap zone in onTouchEvent.
		imgClear = context.getResources().getDrawable(R.drawable.input_box_clear);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setDrawable();
			}
		});
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		setDrawable();
	}

	// 有焦点且有文字时显示删除图标
	private void setDrawable() {
		// Example: a focused field holding "ab" shows the icon, and the same field after losing
		// focus hides it.
		if (isFocused() && length() > 0) {
			setCompoundDrawablesWithIntrinsicBounds(null, null, imgClear, null);
		} else {
			clearDrawable();
		}
	}

	/**
	 * 隐藏删除图标
	 */
	public void clearDrawable() {
		setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 点击在删除图标上时清空文字
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getPaddingRight() - imgClear.getIntrinsicWidth()) {
			// Clearing fires afterTextChanged, which hides the icon again because the length is
			// now 0.
			setText("");
		}
		// Still passed on, so normal cursor and focus handling run after a clear as well.
		return super.onTouchEvent(event);
	}
}
