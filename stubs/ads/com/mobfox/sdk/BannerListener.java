// STAND-IN for the MobFox SDK (com.mobfox.sdk), which no registry serves: only the members the
// app calls.
package com.mobfox.sdk;

public interface BannerListener {
	void bannerLoadSucceeded();
	void noAdFound();
	void bannerLoadFailed(RequestException e);
}
