/*
 * Stream helpers for file names, URL tails, copying and unpacking zip archives. copy and
 * unzipStream both go through the private write loop, which moves 8 KB chunks and reports each
 * whole megabyte crossed to an optional progress dialog. unzipStream carries the running byte
 * count from entry to entry, so progress spans the whole archive rather than restarting per file.
 */
package de.ralsabex.tourenframework.app.helpers;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IOUtils {

	private static final int MB = 1048576;

	/**
	 * Every character other than letters, digits, '.', '-' and '_' becomes '_', so "Bayern Nord"
	 * gives "Bayern_Nord".
	 */
	public static String normalizeFilename(String name) {
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * "http://host/a/b.jpg" gives "b.jpg".
	 */
	public static String lastPathComponent(String url) {
		// Without a slash, lastIndexOf gives -1 and the whole string is returned.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/**
	 * Copies until the end of the input and closes both streams.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			write(in, out, null, 0);
		} finally {
			// Nested finally, so the input is closed even when closing the output throws.
			try {
				out.close();
			} finally {
				in.close();
			}
		}
	}

	/**
	 * Unpacks the zip stream into dir and closes it. The dialog, if any, advances by one for every
	 * MB unpacked.
	 */
	public static void unzipStream(InputStream in, File dir, ProgressDialog progressDialog) throws IOException {
		ZipInputStream zin = new ZipInputStream(in);
		try {
			long total = 0;
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File f = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
				} else {
					// Parent folders are created because an archive may list a file before its
					// directory entry, or without one.
					f.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(f);
					try {
						total = write(zin, out, progressDialog, total);
					} finally {
						out.close();
					}
				}
			}
		} finally {
			zin.close();
		}
	}

	private static long write(InputStream in, OutputStream out, ProgressDialog progressDialog, long total) throws IOException {
		byte[] buffer = new byte[8192];
		int length;
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
			// Example: total 1,045,000 plus a chunk of 8,192 gives 1,053,192. Whole MB goes from 0
			// to 1, so the bar advances by one. A chunk that crosses no megabyte boundary adds
			// nothing.
			if (progressDialog != null && (total + length) / MB > total / MB)
				progressDialog.incrementProgressBy((int) ((total + length) / MB - total / MB));
			total += length;
		}
		return total;
	}
}
