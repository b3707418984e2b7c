// Stand-in for the net.ihg utility library (not served by any registry): stream and file helpers.
package net.ihg.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

	/** Copies in to out, then closes in (out stays open). */
	public static void inputStreamToOutputStream(InputStream in, OutputStream out) throws IOException {
		try (in) {
			in.transferTo(out);
			out.flush();
		}
	}

	/** Reads in to its end, then closes it. */
	public static byte[] inputStreamToByteArray(InputStream in) throws IOException {
		try (in) {
			return in.readAllBytes();
		}
	}

	/** Writes in to file (replacing it), then closes in. */
	public static void copyInputStreamToFile(InputStream in, File file) throws IOException {
		try (in) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** A (not yet created) file named exactly name inside a new temp directory; both are deleted on exit. */
	public static File createTempFilePreserveName(String name) throws IOException {
		File dir = Files.createTempDirectory("ihg").toFile();
		dir.deleteOnExit();
		File f = new File(dir, name);
		f.deleteOnExit();
		return f;
	}

	public static boolean makeSureDirectoryExists(File dir) {
		return dir.isDirectory() || dir.mkdirs() || dir.isDirectory();
	}

	/** Deletes dir's contents recursively, and dir itself unless onlyContents. */
	public static void deleteDir(File dir, boolean onlyContents) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File c : children) deleteDir(c, false);
		}
		if (!onlyContents) dir.delete();
	}

	/** A file's length, or the total length of the files under a folder. */
	public static long getFolderSize(File f) {
		File[] children = f.listFiles();
		if (children == null) return f.length();
		long size = 0;
		for (File c : children) size += getFolderSize(c);
		return size;
	}
}
