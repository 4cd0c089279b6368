package de.ralsabex.tourenframework.app.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.channels.FileChannel;

public class FileHelper {

	/**
	 * Kopiert die angegebene Datei in die angegebene Zieldatei.
	 * Falls die Zieldatei nicht existiert, wird sie erzeugt.
	 */
	public static void copyFile(InputStream fromFile, OutputStream toFile) throws IOException {
		// Both streams are always closed, even if reading or writing throws. The output is flushed
		// and closed before the input, and its close still runs if flush throws.
		try {
			byte[] buffer = new byte[1024];
			int length;

			// The loop ends at end of stream, when read returns -1.
			while ((length = fromFile.read(buffer)) > 0) {
				toFile.write(buffer, 0, length);
			}
		} finally {
			try {
				if(toFile != null) {
					try {
						toFile.flush();
					} finally {
						toFile.close();
					}
				}
			} finally {
				if(fromFile != null)
					fromFile.close();
			}
		}
	}

	/**
	 * Kopiert die angegebene Datei in die angegebene Zieldatei.
	 * Falls die Zieldatei nicht existiert, wird sie erzeugt.
	 */
	public static void copyFile(String fromFile, String toFile) throws IOException {
		// Opening the FileOutputStream creates the target or truncates an existing one. The input
		// is closed too when opening the target fails.
		try (FileInputStream in = new FileInputStream(fromFile)) {
			copyFile(in, new FileOutputStream(toFile));
		}
	}

	/**
	 * Kopiert die angegebene Datei in die angegebene Zieldatei.
	 * Falls die Zieldatei nicht existiert, wird sie erzeugt.
	 */
	public static void copyFile(File fromFile, File toFile) throws IOException {
		try (FileInputStream in = new FileInputStream(fromFile)) {
			copyFile(in, new FileOutputStream(toFile));
		}
	}

	/**
	 * Kopiert die angegebene Datei in die angegebene Zieldatei.
	 * Falls die Zieldatei nicht existiert, wird sie erzeugt.
	 */
	public static void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException {
		// Copies from position 0 up to the source size at the time of the call. Closing the
		// channels also closes the underlying streams.
		FileChannel from = fromFile.getChannel();
		FileChannel toChannel = toFile.getChannel();
		try {
			from.transferTo(0, from.size(), toChannel);
		} finally {
			try {
				if (from != null) {
					from.close();
				}
			} finally {
				if (toChannel != null) {
					toChannel.close();
				}
			}
		}
	}

	/**
	 * Versteht mehrzeilige Kommentare ala <code>/ * * /</code> und Kommentare ala <code>{ }</code>
	 */
	public static String[] parseSqlFile(String sqlFile) throws IOException {
		return parseSqlFile(new BufferedReader(new FileReader(sqlFile)));
	}

	public static String[] parseSqlFile(InputStream sqlFile) throws IOException {
		return parseSqlFile(new BufferedReader(new InputStreamReader(sqlFile)));
	}

	public static String[] parseSqlFile(Reader sqlFile) throws IOException {
		return parseSqlFile(new BufferedReader(sqlFile));
	}

	/**
	 * Liest eine SQL-Datei Zeilenweise ein und trennt <b>nur</b> auf Semikolons auf.
	 * <p>
	 * Versteht mehrzeilige Kommentare ala <code>/ * * /</code> und Kommentare ala <code>{ }</code>
	 * Versteht zusätzlich zeilenweise Kommentare ala <code>--</code>
	 * </p>
	 */
	public static String[] parseSqlFile(BufferedReader sqlFile) throws IOException {
		// Comment markers count only at the start of a trimmed line, and a block comment ends on
		// the first line that ends with its closing marker. A comment that opens and closes on one
		// line is skipped as a whole.
		boolean inMultiLineCommentSlash = false;
		boolean inMultiLineCommentBraces = false;
		StringBuilder sql = new StringBuilder();

		String line;
		while ((line = sqlFile.readLine()) != null) {
			line = line.trim();
			if (!(inMultiLineCommentBraces || inMultiLineCommentSlash)) {
				if (line.startsWith("/*")) {
					if (!line.endsWith("*/"))
						inMultiLineCommentSlash = true;
				} else if (line.startsWith("{")) {
					if (!line.endsWith("}"))
						inMultiLineCommentBraces = true;
				} else if (line.startsWith("--")){
					// nothing, just go to the next line
				} else if (line.equals("")){
					// skip empty lines
				} else {
					// A line that continues a statement is joined with a space.
					if (sql.length() > 0 && sql.charAt(sql.length() - 1) != ';')
						sql.append(' ');
					sql.append(line);
				}
			} else if (inMultiLineCommentSlash) {
				if (line.endsWith("*/"))
					inMultiLineCommentSlash = false;
			} else if (inMultiLineCommentBraces) {
				if (line.endsWith("}"))
					inMultiLineCommentBraces = false;
			}
		}
		sqlFile.close();
		// Splits on every semicolon, including ones inside string literals. Trailing empty parts
		// are dropped, and empty input yields one empty string.
		return sql.toString().split(";");
	}

	/**
	 * Ausgabe des Root-Files samt seiner Unterverzeichnisse
	 */
	public static void list(File file) {
		// A folder that is not there, such as external storage that is unavailable, lists nothing.
		if (file == null)
			return;
		Log.i("FileHelper.listFiles", "Listing file: " + file.getAbsolutePath());
		list(file, 0);
	}

	private static void list(File file, int depth) {
		try {
			// Indent grows by two spaces per level after a leading dot. Depth 0 gives "", depth 1
			// gives "·  ", depth 2 gives "·    ".
			String pad = "";
			for (int i = 0; i < depth; i++) {
				if (pad.length() == 0) {
					pad = "·";
				}
				pad = pad + "  ";
			}

			if (file.isDirectory()) {
				// These folders only report their entry count, which keeps the log short.
				if (file.getName().equals("tiles") || file.getName().equals("uil-cache") || file.getName().equals("gpx")) {
					Log.i("FileHelper.listFiles", pad + file.getName() + "/ (contents omitted, " + file.list().length + " files)");
				} else {
					Log.i("FileHelper.listFiles", pad + file.getName() + "/");
					for (File f : file.listFiles()) {
						list(f, depth + 1);
					}
				}
			} else {
				Log.i("FileHelper.listFiles", pad + file.getName() + " (" + file.length() + " bytes)");
			}
		} catch (Exception ex) {
			// Any failure, such as a null listing for an unreadable directory, is logged and only
			// this subtree is skipped.
			Log.e("FileHelper.listFiles", "Error: " + ex.getMessage());
		}
	}

	public static File cacheDir(Context ctx, String subdirName) {
		// mkdirs also creates missing parents. The same path is returned whether the directory
		// existed or not.
		File dir = new File(ctx.getCacheDir(), subdirName);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static boolean flagFileExists(Context ctx, String name) {
		// Flags live in the cache dir, so they disappear when the system clears the cache. A
		// directory with that name does not count.
		return new File(ctx.getCacheDir(), name).isFile();
	}

	/**
	 * Creates an empty file to act as a flag and check using #FileHelper.flagFileExists(...)
	 */
	public static void createFlagFile(Context ctx, String name) {
		try {
			// createNewFile leaves an existing file alone, so creating the same flag twice is
			// harmless.
			new File(ctx.getCacheDir(), name).createNewFile();
		} catch (IOException e) {
			Log.e("FileHelper", "Unable to create flag file: " + name, e);
		}
	}

	public static void listAllFiles(Context ctx) {
		FileHelper.list(ctx.getCacheDir());
		FileHelper.list(ctx.getExternalCacheDir());
		FileHelper.list(ctx.getFilesDir());
		FileHelper.list(ctx.getExternalFilesDir(null));
		FileHelper.list(DebugHelper.logFilesDirectory());
	}

	public static void exportFile(Context ctx, File file, String subject, String text, String chooserTitile) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		// A missing, unreadable or empty file shows a toast and no chooser.
		if (!file.exists() || !file.canRead() || file.length() == 0) {
			Toast.makeText(ctx, "Die Datei konnte nicht erstellt werden", Toast.LENGTH_LONG).show();
		} else {
			file.setReadable(true,false);
			Uri uri = Uri.parse("file://" + file.getAbsolutePath());
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			ctx.startActivity(Intent.createChooser(sendIntent, chooserTitile));
		}
	}
}
