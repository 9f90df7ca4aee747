package pt.teixeira;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Images of the screen captures: shown with their reflection below them, and saved as PNG files
 * on external storage.
 */
public class ImageHandler {

	private static final boolean DEBUG = false;
	private static final String TAG = "IMAGE HANDLER";

	/**
	 * Returns a new image: the source on top, then a gap of reflectionGap pixels, then the lower
	 * half of the source upside down, fading out towards the bottom.
	 * @param source - image to reflect
	 * @param reflectionGap - pixels between the image and its reflection
	 */
	public static Bitmap getRefectedImage(Bitmap source, int reflectionGap) {
		int width = source.getWidth();
		int height = source.getHeight();

		// the lower half, flipped upside down
		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		Bitmap reflection = Bitmap.createBitmap(source, 0, height / 2, width, height / 2, flip, false);

		Bitmap reflected = Bitmap.createBitmap(width, height + reflectionGap + height / 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(reflected);
		canvas.drawBitmap(source, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height + reflectionGap, null);
		reflection.recycle();

		// the reflection fades from half visible to transparent
		Paint fade = new Paint();
		fade.setShader(new LinearGradient(0, height + reflectionGap, 0, reflected.getHeight(), 0x80FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
		fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height + reflectionGap, width, reflected.getHeight(), fade);

		if (DEBUG) Log.d(TAG, "reflected image " + width + "x" + reflected.getHeight());
		return reflected;
	}

	/**
	 * The same for an image file. A file that cannot be decoded throws a NullPointerException.
	 * @param filePath - absolute path of the image file
	 */
	public static Bitmap getRefectedImage(String filePath, int reflectionGap) {
		return getRefectedImage(BitmapFactory.decodeFile(filePath), reflectionGap);
	}

	/**
	 * Saves the image as a PNG file in a folder of external storage, the folder
	 * FileHandler.ExternalMemory lists
	 * @param image - image to save
	 * @param fileName - name of the file, with its .png extension
	 * @param folderName - name of the folder inside the external storage directory
	 * @return true if the file was written
	 */
	public static boolean saveToExternalMemory(Bitmap image, String fileName, String folderName) {
		boolean saved = false;
		try {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				throw new Exception();
			}

			File root = new File(Environment.getExternalStorageDirectory(), folderName);
			if (!root.exists()) {
				root.mkdirs();
			}

			FileOutputStream out = new FileOutputStream(new File(root, fileName));
			saved = image.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			if (DEBUG) Log.e(TAG, "failed to save " + fileName);
			saved = false;
		}
		return saved;
	}
}
