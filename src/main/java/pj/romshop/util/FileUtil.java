/*
 * File helpers: read loads a whole file into memory, and rmdir and deleteFile remove files or
 * folder trees. read and deleteFile report failure through a null or false result instead of an
 * exception.
 */
package pj.romshop.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

	/**
	 * Returns the file's bytes, or null when it can't be read.
	 */
	public static byte[] read(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// The initial capacity comes from the file length, but the loop reads to the end of
			// the stream, so the result holds whatever the file contains while it is read.
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
			byte[] buffer = new byte[8 * 1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Removes a folder with everything in it.
	 */
	public static boolean rmdir(File folder) {
		// listFiles gives null for something that is not a folder or for an I/O error, and then
		// only folder.delete() is tried.
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					// Subfolders are emptied first because File.delete removes only an empty
					// folder; the inner results are ignored, so the returned value tells only
					// whether the top folder went.
					rmdir(child);
				} else {
					child.delete();
				}
			}
		}
		return folder.delete();
	}

	public static boolean deleteFile(File file) {
		return file != null && file.exists() && file.delete();
	}

	public static boolean deleteFile(String path) {
		return path != null && deleteFile(new File(path));
	}
}
