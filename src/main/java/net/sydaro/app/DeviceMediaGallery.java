/*
 * Lists the device's images and videos from MediaStore as JSON for the page, and lets the WebView
 * fetch picked content under a same-origin path. One process-wide instance holds the application
 * context and a map from random tokens to content URIs. preparePickUrl adds an entry and returns
 * PICK_PREFIX plus the token. servePick, called from the WebView's request interception, looks the
 * token up and streams the content. Folder listing and paged scanning share one query with a fixed
 * column order.
 */
package net.sydaro.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.WebResourceResponse;

import androidx.core.content.ContextCompat;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Galeria do aparelho (imagens e videos do MediaStore) para a pagina, e os arquivos escolhidos
 * servidos na mesma origem da pagina.
 */
final class DeviceMediaGallery {
    /** Same-origin path under which MainActivity serves a picked item's bytes. */
    static final String PICK_PREFIX = "/__sydaro_device_media/";

    private static volatile DeviceMediaGallery instance;

    private final Context appContext;
    /**
     * Entries are only added, so each pick path stays servable for the life of the process. It is
     * a concurrent map because picks are made on the UI thread while WebView interception runs on
     * other threads.
     */
    private final Map<String, Uri> picks = new ConcurrentHashMap<>();

    private DeviceMediaGallery(Context context) {
        appContext = context.getApplicationContext();
    }

    static DeviceMediaGallery get(Context context) {
        if (instance == null) {
            synchronized (DeviceMediaGallery.class) {
                if (instance == null) {
                    instance = new DeviceMediaGallery(context);
                }
            }
        }
        return instance;
    }

    /**
     * On Android 13 and later, either image or video read access is enough; older versions need
     * external-storage read access.
     */
    boolean hasPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return granted(context, Manifest.permission.READ_MEDIA_IMAGES)
                || granted(context, Manifest.permission.READ_MEDIA_VIDEO);
        }
        return granted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** [{"id":bucket,"name":bucket,"count":n}], folders by name. */
    String listFoldersJson() throws Exception {
        Map<String, Integer> counts = new TreeMap<>();
        try (Cursor c = query("all")) {
            while (c != null && c.moveToNext()) {
                // Counts rows per bucket name, with items that have no bucket under the empty
                // name. The TreeMap orders folders by name: two rows in "Camera" and one in
                // "Download" give Camera 2, then Download 1.
                counts.merge(c.isNull(4) ? "" : c.getString(4), 1, Integer::sum);
            }
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            out.put(new JSONObject()
                .put("id", e.getKey())
                .put("name", e.getKey())
                .put("count", e.getValue()));
        }
        return out.toString();
    }

    /**
     * Filter "images", "videos", a folder id from listFoldersJson, or empty / "all" for everything;
     * newest first.
     */
    String scanMediaJson(String filter, int offset, int limit) throws Exception {
        JSONArray page = new JSONArray();
        int total = 0;
        int from = Math.max(0, offset);
        try (Cursor c = query(filter)) {
            if (c != null) {
                total = c.getCount();
                // Walks from the clamped offset and stops at the row count or when the page holds
                // max(1, limit) items, so a limit of 0 or less still returns one item.
                for (int i = from; i < total && page.length() < Math.max(1, limit) && c.moveToPosition(i); i++) {
                    String mime = c.isNull(2) ? "" : c.getString(2);
                    // A mime type outside video/, including an empty one, is treated as an image
                    // and linked under the images collection.
                    boolean video = mime.startsWith("video/");
                    Uri collection = video
                        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    page.put(new JSONObject()
                        .put("uri", ContentUris.withAppendedId(collection, c.getLong(0)).toString())
                        .put("name", c.isNull(1) ? "" : c.getString(1))
                        .put("mime", mime)
                        .put("kind", video ? "video" : "image")
                        .put("folder", c.isNull(4) ? "" : c.getString(4))
                        .put("date", c.getLong(3)));
                }
            }
        }
        // Example: offset 40, limit 20 and 45 rows give five items, nextOffset 45 and hasMore
        // false. A negative offset starts at 0.
        int next = from + page.length();
        return new JSONObject()
            .put("items", page)
            .put("hasMore", next < total)
            .put("nextOffset", next)
            .toString();
    }

    /** A same-origin path for the content, or "" when it is not a content URI. */
    String preparePickUrl(String contentUri) {
        if (contentUri == null || contentUri.isEmpty()) return "";
        Uri uri = Uri.parse(contentUri);
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return "";
        // The UUID without its dashes is 32 hex digits, and each call makes a new token, even for
        // the same URI.
        String token = UUID.randomUUID().toString().replace("-", "");
        picks.put(token, uri);
        return PICK_PREFIX + token;
    }

    /** The bytes behind a pick path on the page's own origin; null for any other request. */
    WebResourceResponse servePick(Uri request) {
        // The request host must match SITE_URL's host, ignoring case, and the path must start with
        // PICK_PREFIX. Every other request returns null so the caller can try its next source.
        if (request == null || request.getPath() == null
            || !Uri.parse(MainActivity.SITE_URL).getHost().equalsIgnoreCase(request.getHost())
            || !request.getPath().startsWith(PICK_PREFIX)) {
            return null;
        }
        Uri content = picks.get(request.getPath().substring(PICK_PREFIX.length()));
        if (content == null) return null;
        try {
            ContentResolver resolver = appContext.getContentResolver();
            String mime = resolver.getType(content);
            return new WebResourceResponse(
                mime != null ? mime : "application/octet-stream", null, resolver.openInputStream(content));
        } catch (Exception e) {
            return null;
        }
    }

    /** Images and videos, kind by mime_type; columns: _id, name, mime, date added, folder. */
    private Cursor query(String filter) {
        String f = filter == null || filter.isEmpty() ? "all" : filter;
        String selection;
        String[] args;
        // "images" and "videos" filter on the mime prefix alone, and "all" accepts either prefix.
        // Any other value is taken as a bucket name and ANDed with the mime test, so a folder
        // holding only other file types returns nothing.
        if (f.equals("images") || f.equals("videos")) {
            selection = MediaStore.MediaColumns.MIME_TYPE + " LIKE ?";
            args = new String[]{f.equals("images") ? "image/%" : "video/%"};
        } else {
            selection = "(" + MediaStore.MediaColumns.MIME_TYPE + " LIKE ? OR "
                + MediaStore.MediaColumns.MIME_TYPE + " LIKE ?)";
            args = f.equals("all")
                ? new String[]{"image/%", "video/%"}
                : new String[]{"image/%", "video/%", f};
            if (!f.equals("all")) selection += " AND " + MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + "=?";
        }
        String[] projection = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
        };
        // Querying the Files collection puts images and videos in one ordered cursor. Ties on date
        // added are broken by id, newest first, which keeps page boundaries stable.
        return appContext.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection,
            selection, args, MediaStore.MediaColumns.DATE_ADDED + " DESC, " + MediaStore.MediaColumns._ID + " DESC");
    }
}
