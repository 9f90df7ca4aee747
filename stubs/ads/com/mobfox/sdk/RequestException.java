// STAND-IN for the MobFox SDK (com.mobfox.sdk), which no registry serves: only the members the
// app calls.
package com.mobfox.sdk;

public class RequestException extends Exception {
}
