/*
 * Root layout that forwards each size change, such as the soft keyboard showing or hiding, to one
 * optional listener; setting a new listener replaces the old one.
 */
package com.obrobex.news;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 主界面根布局，尺寸改变（软键盘显示/隐藏）时通知监听器
 */
public class ResizeLayout extends FrameLayout {
	private OnResizeListener mListener;

	public interface OnResizeListener {
		void OnResize(int w, int h, int oldw, int oldh);
	}

	public ResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener l) {
		mListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Size changes before any listener is set are dropped.
		if (mListener != null) {
			mListener.OnResize(w, h, oldw, oldh);
		}
	}
}
