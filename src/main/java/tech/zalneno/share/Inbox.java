/*
 * Moves a finished upload from app-private staging into the public Downloads folder, under a
 * subfolder for each sender. partFile names the staging file in files/parts from a transfer id.
 * publish cleans the sender and file names through safeFolder and safeFile. On API 29 and later it
 * streams the file through MediaStore; on older releases it copies into the public Downloads
 * directory and picks a free name with unique. On the newer path the returned File only names the
 * result under the app's files dir.
 */
package tech.zalneno.share;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;

/** Where completed files are published. */
final class Inbox {
  public Inbox() {}

  public static File parts(Context ctx) { File f = new File(ctx.getFilesDir(), "parts"); f.mkdirs(); return f; }

  public static File partFile(Context ctx, String id) {
    // Any character that is not a letter, digit, dot, underscore or hyphen becomes an underscore,
    // so "a/b c" gives "a_b_c.part"; a null id gives "x.part".
    String n = id == null ? "x" : id.replaceAll("[^A-Za-z0-9._-]", "_");
    if (n.length() > 80) n = n.substring(0, 80);
    return new File(parts(ctx), n + ".part");
  }

  /** Store a completed upload into device Downloads/Zalneno Share/<sub> and return the last-file pointer. */
  public static File publish(Context ctx, String senderName, String outName, File part) throws Exception {
    senderName = safeFolder(senderName);
    outName = safeFile(outName);
    File last;
    if (Build.VERSION.SDK_INT >= 29) {
      ContentValues cv = new ContentValues();
      cv.put(MediaStore.Downloads.DISPLAY_NAME, outName);
      cv.put(MediaStore.Downloads.RELATIVE_PATH, "Download/Zalneno Share/" + senderName + "/");
      // The entry stays pending, hidden from other apps, until the copy has finished and the flag
      // is cleared below.
      cv.put(MediaStore.Downloads.IS_PENDING, 1);
      Uri uri = ctx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
      if (uri == null) throw new Exception("mediastore");
      // If the copy fails, the inserted row is deleted before the exception is rethrown, so no
      // half-written pending entry is left behind.
      try (OutputStream os = ctx.getContentResolver().openOutputStream(uri)) {
        if (os == null) throw new Exception("stream");
        Io.copyFile(part, os);
      } catch (Exception e) { ctx.getContentResolver().delete(uri, null, null); throw e; }
      cv.clear(); cv.put(MediaStore.Downloads.IS_PENDING, 0);
      ctx.getContentResolver().update(uri, cv, null, null);
      // path under the files dir that names the last file; nothing is copied there
      File dir = new File(ctx.getFilesDir(), "last/" + senderName); dir.mkdirs();
      last = new File(dir, outName);
    } else {
      File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Zalneno Share/" + senderName);
      dir.mkdirs();
      // An existing file with the same name is never overwritten here.
      File out = unique(dir, outName);
      Io.copyFile(part, out);
      last = out;
    }
    return last;
  }

  /** Strip any path / traversal from an untrusted name; never empty; length-capped. */
  public static String safeFile(String name) {
    // Backslashes become slashes so that both kinds of separator are stripped; "..\\x/y.txt"
    // yields "y.txt".
    String n = (name == null ? "" : name).replace('\\', '/');
    int idx = n.lastIndexOf('/');
    if (idx >= 0) n = n.substring(idx + 1);
    n = n.replaceAll("[\\\\/:*?\"<>|]", " ").trim();
    // A name that ends up empty, "." or ".." after replacement and trimming becomes "file".
    if (n.isEmpty() || n.equals(".") || n.equals("..")) n = "file";
    if (n.length() > 180) n = n.substring(0, 180);
    return n;
  }

  public static String safeFolder(String name) {
    // A null name falls back to a fixed default. Paths are not stripped here, so "a/b" becomes "a
    // b".
    String n = name == null ? "جهاز" : name.replaceAll("[\\\\/:*?\"<>|]", " ").trim();
    if (n.isEmpty() || n.equals(".") || n.equals("..")) n = "جهاز";
    // Trimming after the cut removes a trailing space that the 40-character cut may expose.
    if (n.length() > 40) n = n.substring(0, 40).trim();
    return n;
  }

  public static File unique(File dir, String name) {
    File f = new File(dir, name);
    if (!f.exists()) return f;
    int dot = name.lastIndexOf('.');
    // The split happens only when the dot is past the first character. So "report.pdf" tries
    // "report (2).pdf", then "report (3).pdf", and ".cfg" becomes ".cfg (2)".
    String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
    int i = 2;
    while (true) { File c = new File(dir, base + " (" + i + ")" + ext); if (!c.exists()) return c; i++; }
  }
}
