// STAND-IN for the legacy AdMob SDK (com.google.ads), which no registry serves: a plain view whose
// every load reports that no ad was found.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View implements Ad {
	private AdListener mListener = null;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (mListener != null) mListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
	}

	public void stopLoading() {
	}
}
