package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * STAND-IN part of the PC server program: PowerPoint, commanded by the "A" frames and the pen's
 * "D" frames. It lists the served folder's .ppt and .pptx files and opens the one the phone
 * names: a .pptx is a zip, and the slides' text, notes and comments are read from its
 * ppt/slides/slideN.xml parts and the notes and comments parts their relationships name. The
 * count goes as "Q8", [count, 34], "Q9"; then "Q5" and one PNG it draws of each slide, each after
 * the phone's "A*B****" and clear-to-send; then "Q7", the notes ("QD", one '~'-separated block,
 * "QE"), the comments ("QF", block, "QG") and "QH". A missing file gets "QI", one it can't read
 * "QJ". It keeps the show, its slide, the pointer type and the ink drawn, and reports a slide
 * change made on the PC as "QA", [slide, 34], "QB"; in demo mode ("A*Z****") a show has 6 slides.
 */
public class PcPresentation {
	// PowerPoint takes a moment to open a file
	private static final int OPEN_TIME_MS = 1000;
	private static final int DEMO_SLIDES = 6;
	private static final Pattern SLIDE_PART = Pattern.compile("ppt/slides/slide(\\d+)\\.xml");
	private static final Pattern PARAGRAPH = Pattern.compile("<a:p>(.*?)</a:p>", Pattern.DOTALL);
	private static final Pattern RUN = Pattern.compile("<a:t>(.*?)</a:t>", Pattern.DOTALL);
	private static final Pattern TARGET = Pattern.compile("Target=\"\\.\\./([^\"]+)\"");
	private static final Pattern SHAPE = Pattern.compile("<p:sp>(.*?)</p:sp>", Pattern.DOTALL);
	private static final Pattern COMMENT = Pattern.compile("<p:text>(.*?)</p:text>", Pattern.DOTALL);

	private final PcServer mPc;

	private String mPath = null;
	private boolean mHighQuality = false;
	// each slide's lines of text, notes and comments
	private final List<List<String>> mText = new ArrayList<List<String>>();
	private final List<String> mNotes = new ArrayList<String>();
	private final List<String> mComments = new ArrayList<String>();
	private int mNextImage = 0;

	private boolean mDemo = false;
	private boolean mShowing = false;
	private int mSlide = 1;
	private boolean mPen = false;
	private int mInk = 0;

	PcPresentation(PcServer pc) {
		mPc = pc;
	}

	static boolean isPresentation(File f) {
		return f.getName().toLowerCase().matches(".*\\.pptx?");
	}

	/** Applies one "A" frame (A<sign><action><4 chars>[path]) or a "D" pen move. */
	synchronized void handle(String frame) {
		if (frame.charAt(0) == 'D') {
			if (mShowing && mPen) mInk++;
			return;
		}
		switch (frame.charAt(2)) {
		case '7': mPc.writeString(mPc.mFolder.roots()); break;
		case '8':
			String list = mPc.mFolder.enter(Integer.parseInt(frame.substring(3, 7)), PcPresentation::isPresentation);
			if (list != null) mPc.writeString(list);
			break;
		case '9': mPc.mFolder.up(); break;
		case 'H': mHighQuality = true; break;
		case 'L': mHighQuality = false; break;
		case 'F': mPath = frame.substring(7); break;
		case 'A': open(); break;
		case 'B': nextImage(); break;
		case 'Z': mDemo = true; break;
		case '2': mShowing = true; mSlide = 1; mInk = 0; break;
		case '5': mShowing = false; break;
		case '6':
			int slide = Integer.parseInt(frame.substring(3, 7));
			if (slide >= 1 && slide <= lastSlide()) {
				mSlide = slide;
				mInk = 0;
			}
			break;
		case '3': step(1); break;
		case '4': step(-1); break;
		case 'D': mPen = frame.charAt(1) == '-'; break;
		}
	}

	private int lastSlide() {
		return mShowing && mDemo ? Math.min(DEMO_SLIDES, mText.size()) : mText.size();
	}

	private void open() {
		try {
			Thread.sleep(OPEN_TIME_MS);
		} catch (InterruptedException e) {
			return;
		}
		File file = mPath == null ? null : mPc.mFolder.fileOf(mPath);
		if (file == null || !file.isFile()) {
			mPc.report(PcServer.query('I'));
			return;
		}
		try {
			read(file);
		} catch (IOException e) {
			mPc.report(PcServer.query('J'));
			return;
		}
		mShowing = false;
		mSlide = 1;
		mNextImage = 1;
		mPc.report(PcServer.query('8'), new byte[] {(byte)mText.size(), 34}, PcServer.query('9'), PcServer.query('5'), draw(0));
	}

	/** The phone has the last image: the next one, or the notes and comments after the last. */
	private void nextImage() {
		if (mNextImage <= 0) return;
		if (mNextImage < mText.size()) {
			mPc.report(draw(mNextImage++));
			return;
		}
		mNextImage = 0;
		mPc.report(PcServer.query('7'), PcServer.query('D'), PcServer.string(String.join("~", mNotes)), PcServer.query('E'),
			PcServer.query('F'), PcServer.string(String.join("~", mComments)), PcServer.query('G'), PcServer.query('H'));
	}

	/** The next or previous step of the show: a slide, as the slides have no animations. */
	private void step(int by) {
		if (!mShowing) return;
		if (mSlide + by > lastSlide()) {
			// the show comes to its end
			mShowing = false;
			mPc.report(PcServer.query('C'));
		} else if (mSlide + by >= 1) {
			mSlide += by;
			mInk = 0;
			reportSlide();
		}
	}

	private void reportSlide() {
		mPc.report(PcServer.query('A'), new byte[] {(byte)mSlide, 34}, PcServer.query('B'));
	}

	private void read(File file) throws IOException {
		mText.clear();
		mNotes.clear();
		mComments.clear();
		try (ZipFile zip = new ZipFile(file)) {
			TreeMap<Integer, String> slides = new TreeMap<Integer, String>();
			for (ZipEntry e : Collections.list(zip.entries())) {
				Matcher m = SLIDE_PART.matcher(e.getName());
				if (m.matches()) slides.put(Integer.parseInt(m.group(1)), e.getName());
			}
			for (String part : slides.values()) {
				mText.add(paragraphs(xml(zip, part)));
				String notes = "", comments = "";
				Matcher target = TARGET.matcher(xml(zip, part.replace("slides/", "slides/_rels/") + ".rels"));
				while (target.find()) {
					String related = xml(zip, "ppt/" + target.group(1));
					if (target.group(1).startsWith("notesSlides/")) {
						// the notes are the body placeholder's text
						Matcher shape = SHAPE.matcher(related);
						while (shape.find()) if (shape.group(1).contains("type=\"body\"")) notes = String.join("\n", paragraphs(shape.group(1)));
					} else if (target.group(1).startsWith("comments/")) {
						Matcher comment = COMMENT.matcher(related);
						while (comment.find()) comments += (comments.isEmpty() ? "" : "\n") + unescape(comment.group(1));
					}
				}
				mNotes.add(notes);
				mComments.add(comments);
			}
		}
		if (mText.isEmpty()) throw new IOException("no slides in " + file);
	}

	private static String xml(ZipFile zip, String name) throws IOException {
		ZipEntry entry = zip.getEntry(name);
		if (entry == null) return "";
		try (InputStream in = zip.getInputStream(entry)) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static List<String> paragraphs(String xml) {
		List<String> lines = new ArrayList<String>();
		Matcher p = PARAGRAPH.matcher(xml);
		while (p.find()) {
			StringBuilder line = new StringBuilder();
			Matcher run = RUN.matcher(p.group(1));
			while (run.find()) line.append(unescape(run.group(1)));
			lines.add(line.toString());
		}
		return lines;
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	/** The slide as a PNG: its lines on white, the first as the title, and its number. */
	private byte[] draw(int index) {
		int w = mHighQuality ? 640 : 320, h = w * 3 / 4;
		Bitmap slide = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(slide);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(0, 32, 96));
		paint.setTextSize(h / 10f);
		float y = h / 6f;
		for (String line : mText.get(index)) {
			canvas.drawText(line, w / 16f, y, paint);
			y += paint.getTextSize() * 1.5f;
			paint.setColor(Color.BLACK);
			paint.setTextSize(h / 16f);
		}
		canvas.drawText(String.valueOf(index + 1), w - w / 10f, h - h / 16f, paint);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		slide.compress(Bitmap.CompressFormat.PNG, 100, png);
		slide.recycle();
		return png.toByteArray();
	}

	/** The presenter clicks on the PC: the show moves on a slide. */
	public void nextOnPc() {
		mPc.post(() -> {
			synchronized (this) {
				step(1);
			}
		});
	}

	public synchronized boolean isShowing() { return mShowing; }
	public synchronized int slide() { return mSlide; }
	public synchronized boolean penOn() { return mPen; }
	public synchronized int ink() { return mInk; }
	public synchronized boolean demo() { return mDemo; }
}
