package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN part of the PC server program: the PC's media player, commanded by the "S" frames.
 * It lists the served folder's media files and .wpl playlists, opens one ("QH", or "QI" when it
 * is not there) and keeps the state (1 stop, 2 pause, 3 play), the track, its time, the volume
 * and the options. Changes are reported one item per clear-to-send: the state as "QO", [state,
 * 34], "QP"; the track as "QM", "num~current~total~name", "QN"; the time as "QK", "seconds", "QL".
 */
public class PcMediaPlayer {
	private static final Pattern WPL_MEDIA = Pattern.compile("<media\\s+src=\"([^\"]+)\"");

	private final PcServer mPc;

	private File mOpen = null;
	private final List<File> mTracks = new ArrayList<File>();
	private int mTrack = 0;
	private int mState = 1;
	private int mTime = 0;
	private int mVolume = 50;
	private boolean mMuted = false;
	private boolean mAutoStart = true;
	private boolean mFullScreen = true;

	PcMediaPlayer(PcServer pc) {
		mPc = pc;
	}

	static boolean isMedia(File f) {
		return f.getName().toLowerCase().matches(".*\\.(mp3|wav|wma|avi|mpg|mpeg|mov|wmv|asf|wpl)");
	}

	/** Applies one "S" frame: S<sign><action><4 chars>[path]. */
	synchronized void handle(String frame) {
		char sign = frame.charAt(1);
		switch (frame.charAt(2)) {
		case 'C': mPc.writeString(mPc.mFolder.roots()); break;
		case 'D':
			String list = mPc.mFolder.enter(Integer.parseInt(frame.substring(3, 7)), PcMediaPlayer::isMedia);
			if (list != null) mPc.writeString(list);
			break;
		case 'E': mPc.mFolder.up(); break;
		case 'F': open(frame.substring(7)); break;
		case 'I':
			if (mTracks.size() > 1) {
				StringBuilder names = new StringBuilder();
				for (File f : mTracks) names.append(names.length() > 0 ? "*" : "").append(f.getName());
				mPc.writeString(names.toString());
			}
			break;
		case '6': setState(3); break;
		case '7': setState(2); break;
		case '5': mTime = 0; setState(1); break;
		case '3': moveTo(mTrack + 1, mState); break;
		case '4': moveTo(mTrack - 1, mState); break;
		case '8': moveTo(Integer.parseInt(frame.substring(3, 7)), 3); break;
		case '9':
			if (mOpen == null) break;
			int step = Integer.parseInt(frame.substring(3));
			mTime = Math.max(0, Math.min(duration(mTracks.get(mTrack)), mTime + (sign == '+' ? step : -step)));
			reportTime();
			break;
		case '2': mVolume = Math.min(100, mVolume + 10); break;
		case '1': mVolume = Math.max(0, mVolume - 10); break;
		case '0': mMuted = sign == '+'; break;
		case 'H': mAutoStart = sign == '+'; break;
		case 'G': mFullScreen = sign == '+'; break;
		}
	}

	private void open(String path) {
		File file = mPc.mFolder.fileOf(path);
		if (file == null || !file.isFile()) {
			mPc.report(PcServer.query('I'));
			return;
		}
		mOpen = file;
		mTracks.clear();
		if (file.getName().toLowerCase().endsWith(".wpl")) {
			// the items' paths are relative to the playlist, with backslashes
			Matcher m = WPL_MEDIA.matcher(read(file));
			while (m.find()) mTracks.add(new File(file.getParentFile(), m.group(1).replace('\\', File.separatorChar)));
		} else {
			mTracks.add(file);
		}
		mTrack = 0;
		mTime = 0;
		mPc.report(PcServer.query('H'));
		mState = mAutoStart ? 3 : 1;
		reportTrack();
		reportState();
	}

	private void moveTo(int track, int state) {
		if (mOpen == null || track < 0 || track >= mTracks.size()) return;
		mTrack = track;
		mTime = 0;
		reportTrack();
		setState(state);
	}

	private void setState(int state) {
		if (mOpen == null) return;
		mState = state;
		reportState();
	}

	private void reportState() {
		mPc.report(PcServer.query('O'), new byte[] {(byte)mState, 34}, PcServer.query('P'));
	}

	private void reportTrack() {
		File track = mTracks.get(mTrack);
		String info = (mTrack + 1) + "~" + mTime + "~" + clock(duration(track)) + "~" + track.getName();
		mPc.report(PcServer.query('M'), PcServer.string(info), PcServer.query('N'));
	}

	private void reportTime() {
		mPc.report(PcServer.query('K'), PcServer.string(String.valueOf(mTime)), PcServer.query('L'));
	}

	/** Seconds of play, as at 128 kbit/s. */
	static int duration(File f) {
		return (int)(f.length() / 16000);
	}

	static String clock(int seconds) {
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/** The track plays on for that many seconds, and the PC reports the time. */
	public void play(int seconds) {
		mPc.post(() -> {
			synchronized (this) {
				if (mState != 3) return;
				mTime = Math.min(duration(mTracks.get(mTrack)), mTime + seconds);
				reportTime();
			}
		});
	}

	/** The track comes to its end: the PC's player stops. */
	public void endTrack() {
		mPc.post(() -> {
			synchronized (this) {
				mTime = 0;
				setState(1);
			}
		});
	}

	public synchronized int state() { return mState; }
	public synchronized String track() { return mOpen == null ? null : mTracks.get(mTrack).getName(); }
	public synchronized int time() { return mTime; }
	public synchronized int volume() { return mVolume; }
	public synchronized boolean muted() { return mMuted; }
	public synchronized boolean autoStart() { return mAutoStart; }
	public synchronized boolean fullScreen() { return mFullScreen; }
}
