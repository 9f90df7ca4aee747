// STAND-IN for the legacy AdMob SDK (com.google.ads), which no registry serves: only the members
// the app calls.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode { NO_FILL }
}
