// STAND-IN for the legacy AdMob SDK (com.google.ads), which no registry serves: only the members
// the app calls. No ad is ever served.
package com.google.ads;

public interface Ad {
}
