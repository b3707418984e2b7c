package com.welmevio.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.stream.Stream;

/**
 * Zip files written through the JDK's zip file system.
 */
public class ZipUtil {

	/**
	 * Adds the files (folders with their content) to the zip, creating it if needed; an entry is
	 * named after the file (a folder's content under the folder's name). Unreadable files are skipped.
	 */
	public static void addToZip(File zip, File[] files) throws IOException {
		try (FileSystem fs = open(zip)) {
			for (File f : files) {
				if (f.canRead()) copy(f.toPath(), fs.getPath("/" + f.getName()));
			}
		}
	}

	/**
	 * Zips the folder's content into zip; with includeFolder the entries sit under the folder's name.
	 */
	public static void zipFolder(File folder, File zip, boolean includeFolder) throws IOException {
		try (FileSystem fs = open(zip)) {
			copy(folder.toPath(), fs.getPath(includeFolder ? "/" + folder.getName() : "/"));
		}
	}

	private static FileSystem open(File zip) throws IOException {
		return FileSystems.newFileSystem(URI.create("jar:" + zip.toURI()), Collections.singletonMap("create", "true"));
	}

	private static void copy(Path source, Path target) throws IOException {
		try (Stream<Path> s = Files.walk(source)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path t = target.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(t);
				} else {
					if (t.getParent() != null) Files.createDirectories(t.getParent());
					Files.copy(p, t);
				}
			}
		}
	}
}
