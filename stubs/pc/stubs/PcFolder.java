package stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * STAND-IN part of the PC server program: a real folder served as the PC's drive C:, with the
 * folder cursor the file browser moves. Paths are Windows paths ("C:\Music\a.mp3"); a listing
 * is its entries' full paths joined by '*', a sub-folder's starting with "...".
 */
public class PcFolder {
	static final String DRIVE = "C:";

	private final File mRoot;
	// null while the roots are listed
	private File mFolder = null;
	private final List<File> mListing = new ArrayList<File>();
	private Predicate<File> mShown = f -> true;

	PcFolder(File root) {
		mRoot = root;
	}

	/** The drives: just C:. */
	String roots() {
		mFolder = null;
		mListing.clear();
		mListing.add(mRoot);
		return pathOf(mRoot);
	}

	/** Enters the folder at that row of the last listing; null when it is no folder. */
	String enter(int row, Predicate<File> shown) {
		if (row < 0 || row >= mListing.size() || mListing.get(row) == null || !mListing.get(row).isDirectory()) return null;
		mShown = shown;
		return list(mListing.get(row));
	}

	/** Goes up; the phone shows the parent's entries it keeps, so nothing is sent. */
	void up() {
		if (mFolder == null) return;
		if (mFolder.equals(mRoot)) roots();
		else list(mFolder.getParentFile());
	}

	// Folders first, then the files shown, each by name
	private String list(File folder) {
		mFolder = folder;
		File[] files = folder.listFiles(f -> f.isDirectory() || mShown.test(f));
		Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
		mListing.clear();
		mListing.add(null);
		mListing.addAll(Arrays.asList(files));
		StringBuilder list = new StringBuilder("...");
		for (File f : files) list.append('*').append(pathOf(f));
		return list.toString();
	}

	String pathOf(File f) {
		String rel = mRoot.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '\\');
		return DRIVE + "\\" + rel;
	}

	/** The file a Windows path names, or null when it is not on the drive. */
	File fileOf(String path) {
		if (!path.startsWith(DRIVE + "\\")) return null;
		return new File(mRoot, path.substring(3).replace('\\', File.separatorChar));
	}
}
