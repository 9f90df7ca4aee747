// STAND-IN for the MobFox SDK (com.mobfox.sdk), which no registry serves: a plain view whose every
// load reports that no ad was found.
package com.mobfox.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MobFoxView extends View {
	private BannerListener mListener = null;

	public MobFoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBannerListener(BannerListener listener) {
		mListener = listener;
	}

	public void loadNextAd() {
		if (mListener != null) mListener.noAdFound();
	}

	public void pause() {
	}

	public void resume() {
	}
}
