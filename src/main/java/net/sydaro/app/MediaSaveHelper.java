/*
 * Saves media that arrives as base64 chunks into the device's shared media collection. A caller
 * starts a transfer with begin, which creates an empty temporary file in the app cache and
 * registers a Session under the download id in a static map. Each append decodes one chunk and
 * adds it to that file. finish removes the session, checks the bytes and copies them into
 * MediaStore as a video or an image. Calls must come in the order begin, append, finish, since
 * append and finish give session_missing for an unknown id.
 */
package net.sydaro.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public final class MediaSaveHelper {
    /**
     * Maps each active download id to its session. An entry lives from begin until finish removes
     * it, and a second begin with the same id replaces it.
     */
    private static final Map<String, Session> SESSIONS = new HashMap<>();

    private MediaSaveHelper() {}

    public static void begin(Context context, String downloadId, String filename, String mimeType) {
        if (downloadId == null || downloadId.isEmpty()) return;
        File cacheDir = context.getCacheDir();
        // The id goes straight into the file name, so isDirectChild is used to reject any
        // resulting path whose parent is not the cache directory. In that case no session is
        // registered.
        File part = new File(cacheDir, "rf_dl_" + downloadId + ".part");
        if (!isDirectChild(cacheDir, part)) return;
        try {
            // Deleting and recreating clears leftovers from an earlier transfer with the same id,
            // so appends start from an empty file. A failure to create is ignored and the session
            // is still registered.
            if (part.exists()) part.delete();
            part.createNewFile();
        } catch (IOException ignored) {}
        SESSIONS.put(downloadId, new Session(part, sanitizeName(filename), mimeType == null ? "" : mimeType));
    }

    public static void append(String downloadId, String base64) throws IOException {
        Session s = SESSIONS.get(downloadId);
        if (s == null) throw new IOException("session_missing");
        if (base64 == null || base64.isEmpty()) return;
        // Whitespace is stripped and each chunk is decoded on its own, so every chunk must be
        // valid base64 by itself. A malformed chunk makes Base64.decode throw
        // IllegalArgumentException rather than IOException.
        byte[] bytes = Base64.decode(base64.replaceAll("\\s+", ""), Base64.DEFAULT);
        // Append mode places each decoded chunk after the previous ones, so chunks must arrive in
        // order.
        try (FileOutputStream out = new FileOutputStream(s.part, true)) {
            out.write(bytes);
        }
    }

    public static SaveResult finish(Context context, String downloadId) {
        // Removing first means this call consumes the session whatever the outcome, and a retry
        // with the same id gets session_missing.
        Session s = SESSIONS.remove(downloadId);
        if (s == null) return SaveResult.fail("session_missing");
        File part = s.part;
        // Anything under 32 bytes, such as a 20-byte file, is treated as empty and discarded.
        if (!part.exists() || part.length() < 32) {
            part.delete();
            return SaveResult.fail("empty_file");
        }
        try {
            String mime = normalizeVideoMime(s.mimeType, s.displayName);
            // A file counts as video by its raw MIME type or its extension. "video/webm" or
            // "clip.mp4" goes to saveVideo, while "image/png" with "pic.png" goes to saveImage.
            boolean isVideo = s.mimeType.toLowerCase().contains("video") ||
                s.displayName.toLowerCase().endsWith(".mp4") ||
                s.displayName.toLowerCase().endsWith(".webm");
            // A video without an MP4 or WebM signature is deleted before anything is inserted into
            // MediaStore.
            if (isVideo && !looksLikeMp4(part)) {
                part.delete();
                return SaveResult.fail("corrupt_mp4");
            }
            Uri uri;
            if (isVideo) uri = saveVideo(context, part, s.displayName, mime);
            else uri = saveImage(context, part, s.displayName, s.mimeType);
            part.delete();
            notifyMediaScanner(context, uri);
            // The folder is a fixed label chosen by type, not read back from the saved item.
            String folder = isVideo ? "DCIM/SydaRo" : "Fotos/SydaRo";
            return SaveResult.ok(uri.toString(), folder, s.displayName);
        } catch (Exception e) {
            part.delete();
            // Any exception, including a failed insert, becomes a failure result carrying its
            // message, and the temporary file is removed.
            return SaveResult.fail(e.getMessage() != null ? e.getMessage() : "save_error");
        }
    }

    private static boolean isDirectChild(File dir, File file) {
        try {
            // Both sides are compared in canonical form, so the check passes only when the file's
            // resolved parent is exactly the directory. An IOException counts as not a child.
            File base = dir.getCanonicalFile();
            File parent = file.getCanonicalFile().getParentFile();
            return base.equals(parent);
        } catch (IOException e) {
            return false;
        }
    }

    private static void notifyMediaScanner(Context context, Uri uri) {
        try {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        } catch (Exception ignored) {}
    }

    private static boolean looksLikeMp4(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] head = new byte[12];
            int n = in.read(head);
            // Fewer than 8 bytes cannot hold the box type at offset 4.
            if (n < 8) return false;
            // Checks for the "ftyp" box type at offset 4, or the EBML magic that starts a WebM file
            return (head[4] == 'f' && head[5] == 't' && head[6] == 'y' && head[7] == 'p')
                || (head[0] == 0x1A && head[1] == 0x45 && head[2] == (byte) 0xDF && head[3] == (byte) 0xA3);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any MP4-like video type maps to "video/mp4", other video types are returned as given, and
     * everything else falls back to "video/mp4". For example, "VIDEO/MP4" gives "video/mp4",
     * "video/webm" stays "video/webm", and "" gives "video/mp4".
     */
    private static String normalizeVideoMime(String mimeType, String displayName) {
        String mime = mimeType != null ? mimeType.toLowerCase().trim() : "";
        if (mime.contains("video")) {
            if (mime.contains("mp4") || mime.contains("mpeg4")) return "video/mp4";
            if (!mime.isEmpty()) return mimeType;
        }
        if (displayName != null && displayName.toLowerCase().endsWith(".mp4")) return "video/mp4";
        return "video/mp4";
    }

    private static String sanitizeName(String name) {
        if (name == null || name.isEmpty()) return "sydaro-media";
        // Replaces characters that are invalid in file names, so "a/b:c" becomes "a_b_c". The
        // extension is left to saveVideo and saveImage.
        String clean = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (clean.isEmpty()) return "sydaro-media";
        return clean;
    }

    private static Uri saveVideo(Context context, File part, String displayName, String mimeType) throws IOException {
        String mime = normalizeVideoMime(mimeType, displayName);
        String name = displayName;
        // A name not ending in .mp4 gets .mp4 after any trailing .webm or .mov is stripped. So
        // "clip.webm" becomes "clip.mp4", and "clip" becomes "clip.mp4".
        if (!name.toLowerCase().endsWith(".mp4")) {
            name = name.replaceAll("\\.(webm|mov)$", "") + ".mp4";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.MIME_TYPE, mime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/SydaRo");
            // IS_PENDING keeps the new item hidden from other apps until the copy is done and the
            // flag is cleared below.
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
        }
        Uri item = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        if (item == null) throw new IOException("video_insert_failed");
        copyToUri(context, part, item);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear();
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            context.getContentResolver().update(item, values, null, null);
        }
        return item;
    }

    private static Uri saveImage(Context context, File part, String displayName, String mimeType) throws IOException {
        // An empty MIME type, which begin produces for null, becomes image/jpeg.
        String mime = mimeType == null || mimeType.isEmpty() ? "image/jpeg" : mimeType;
        String name = displayName;
        // "photo.png" keeps its name, while "photo" becomes "photo.jpg" and "photo.gif" becomes
        // "photo.gif.jpg".
        if (!name.toLowerCase().matches(".*\\.(jpg|jpeg|png|webp)$")) {
            name = name + ".jpg";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/SydaRo");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        Uri item = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (item == null) throw new IOException("image_insert_failed");
        copyToUri(context, part, item);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            context.getContentResolver().update(item, values, null, null);
        }
        return item;
    }

    private static void copyToUri(Context context, File part, Uri uri) throws IOException {
        try (FileInputStream in = new FileInputStream(part);
             OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            // openOutputStream can return null, and that is turned into an IOException so finish
            // reports it as an error.
            if (out == null) throw new IOException("no_output_stream");
            // Copies in 8 KB blocks until read reports end of file, then flushes before both
            // streams are closed.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
        }
    }

    /**
     * Holds one transfer's temporary file, its sanitized name and a MIME type that is never null,
     * because begin maps null to an empty string.
     */
    private static final class Session {
        final File part;
        final String displayName;
        final String mimeType;

        Session(File part, String displayName, String mimeType) {
            this.part = part;
            this.displayName = displayName;
            this.mimeType = mimeType;
        }
    }

    /**
     * On success, uri, folder and filename are set and error is empty. On failure those three are
     * empty and error holds a code such as session_missing or an exception message.
     */
    public static final class SaveResult {
        public final boolean ok;
        public final String uri;
        public final String folder;
        public final String filename;
        public final String error;

        private SaveResult(boolean ok, String uri, String folder, String filename, String error) {
            this.ok = ok;
            this.uri = uri;
            this.folder = folder;
            this.filename = filename;
            this.error = error;
        }

        static SaveResult ok(String uri, String folder, String filename) {
            return new SaveResult(true, uri, folder, filename, "");
        }

        static SaveResult fail(String error) {
            return new SaveResult(false, "", "", "", error);
        }

        /**
         * Builds the JSON by hand, for example
         * {"ok":false,"uri":"","folder":"","filename":"","error":"empty_file"}.
         */
        public String toJson() {
            return "{\"ok\":" + ok +
                ",\"uri\":\"" + jsonEscape(uri) + "\"" +
                ",\"folder\":\"" + jsonEscape(folder) + "\"" +
                ",\"filename\":\"" + jsonEscape(filename) + "\"" +
                ",\"error\":\"" + jsonEscape(error) + "\"}";
        }

        private static String jsonEscape(String s) {
            if (s == null) return "";
            // Backslashes are doubled before quotes are escaped, so the backslash added for a
            // quote is not doubled again. For example, a"b becomes a\"b.
            return s.replace("\\", "\\\\").replace("\"", "\\\"");
        }
    }
}
