package pt.teixeira.View;

/**
 * Sets the text color of mp.mChrono (TextView) of a
 * MediaPlayerControl.PauseNotifyBlinkThread.
 */
class PauseNotifyColorRunnable implements Runnable {

    final MediaPlayerControl.PauseNotifyBlinkThread blinkThread;

    PauseNotifyColorRunnable(MediaPlayerControl.PauseNotifyBlinkThread thread) {
        blinkThread = thread;
    }

    @Override
    public void run() {
        // textColor is read when this runs, so the thread's value at that moment is applied.
        blinkThread.mp.mChrono.setTextColor(blinkThread.textColor);
    }
}
