package com.jalsavan.edu.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.jalsavan.edu.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Pictures kept on the device as PNG files. "External" pictures (profile pictures under
 * jalsavan/&lt;username&gt;/, category pictures) live in the app's external Pictures folder;
 * "internal" ones (in-app product pictures) in the folder images of the app's private files.
 */
public class Storage {

	private static final String INTERNAL_IMAGES = "images";
	private static final String CATEGORY_PREFIX = "category_";
	private static final String PNG = ".png";

	/**
	 * The file at this path below the external Pictures folder, or null if there is none.
	 */
	public static File retrieveFileFromExternalStorage(String path) {
		File file = new File(externalDir(), path);
		// Returns null rather than a file that does not exist, so callers check for null before
		// loading.
		return file.exists() ? file : null;
	}

	/**
	 * Saves the bitmap as PNG at path (relative to the external Pictures folder, and inside dir,
	 * which is created); returns the file, or null if it could not be written.
	 */
	public static File saveProfilePicToExternalStorage(Bitmap bitmap, String dir, String path) {
		// Only dir is created, so path must lie directly in dir for the file to open.
		new File(externalDir(), dir).mkdirs();
		return savePng(bitmap, new File(externalDir(), path));
	}

	/**
	 * The picture saved by saveCategoryPicToExternalStorage(bitmap, "category_" + name), or null.
	 */
	public static File retrieveCategoryPicFromExternalStorage(String name) {
		// The name must match the one given at save time: the name 7 looks for category_7.png,
		// written by saveCategoryPicToExternalStorage(bitmap, "category_7").
		return retrieveFileFromExternalStorage(CATEGORY_PREFIX + name + PNG);
	}

	public static File saveCategoryPicToExternalStorage(Bitmap bitmap, String fileName) {
		externalDir().mkdirs();
		return savePng(bitmap, new File(externalDir(), fileName + PNG));
	}

	/**
	 * The last part of a path or URL ("" when it ends with a slash).
	 */
	public static String getFileNameFromPath(String path) {
		// With no slash, lastIndexOf gives -1 and the whole path comes back; "a/b.png" gives
		// "b.png".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The private picture of this name, or null if there is none.
	 */
	public static File retrieveFileFromInternalStorage(Context ctx, String fileName) {
		File file = new File(internalDir(ctx), fileName);
		return file.exists() ? file : null;
	}

	public static File saveImageToInternalStorage(Context ctx, Bitmap bitmap, String fileName) {
		internalDir(ctx).mkdirs();
		return savePng(bitmap, new File(internalDir(ctx), fileName));
	}

	/**
	 * Deletes every private picture whose name is not in keep.
	 */
	public static void deleteFilesExcept(Context ctx, List<String> keep) {
		File[] files = internalDir(ctx).listFiles();
		// listFiles returns null when the folder is missing, as before the first save.
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Names are matched exactly; subfolders are never deleted.
			if (file.isFile() && !keep.contains(file.getName())) {
				file.delete();
			}
		}
	}

	private static File externalDir() {
		Context ctx = App.getContextOfApplication();
		File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// no external storage mounted: keep the pictures with the private files
		return dir != null ? dir : ctx.getFilesDir();
	}

	private static File internalDir(Context ctx) {
		return new File(ctx.getFilesDir(), INTERNAL_IMAGES);
	}

	private static File savePng(Bitmap bitmap, File file) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// The quality 100 has no effect for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// out stays null when the stream could not be opened, so there is nothing to close.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
