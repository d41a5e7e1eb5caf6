/*
 * Keeps a disk copy of direct-message media fetched from the media host and hands it back to the
 * WebView when a request for the same URL comes again. maybeIntercept answers from a stored file
 * when there is one. Otherwise it queues a download on the single worker thread, which fetches
 * with the WebView's cookies, writes the bytes under a flattened name and then trims the
 * directory. Downloads, trims and clears all run one after another on that worker, while cache
 * hits are read on the caller's thread.
 */
package net.sydaro.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cache persistente de mídia privada SydaRo (DM) no armazenamento interno do app.
 * Usa a mesma sessão WebView/CookieManager para baixar imagens autenticadas e servi-las localmente.
 */
public final class DmMediaCache {

    private static final String CACHE_DIR = "rf_dm_media";
    /**
     * Trim trigger: once the top-level files exceed 150 MiB (157,286,400 bytes), trimCacheIfNeeded
     * deletes oldest-first down to three quarters of this, 117,964,800 bytes.
     */
    private static final long MAX_CACHE_BYTES = 150L * 1024L * 1024L;
    /**
     * Per-item ceiling of 45 MiB, checked against the declared Content-Length and again while
     * streaming, because the whole body is buffered in memory before it is stored.
     */
    private static final long MAX_SINGLE_BYTES = 45L * 1024L * 1024L;
    private static final int CONNECT_MS = 15000;
    /**
     * Applies to each blocking read rather than to the whole download, so a slow but steady
     * transfer can take longer than two minutes.
     */
    private static final int READ_MS = 120000;

    /**
     * Created lazily by get; volatile so the double-checked lock there publishes a fully built
     * object to other threads.
     */
    private static volatile DmMediaCache instance;

    private final Context appContext;
    private final File rootDir;
    /**
     * A single thread, so queued prefetches, trims and clears run strictly in submission order and
     * never at the same time as each other.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private DmMediaCache(Context context) {
        this.appContext = context.getApplicationContext();
        // Kept under the app's cache directory, so Android may also delete these files when
        // storage runs low; storeBytes recreates the folder if it is missing.
        this.rootDir = new File(appContext.getCacheDir(), CACHE_DIR);
        if (!rootDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            rootDir.mkdirs();
        }
    }

    /**
     * Only the first call's context is used; later calls get the same instance whatever they pass.
     * Keeping the application context means no Activity is held.
     */
    public static DmMediaCache get(Context context) {
        if (instance == null) {
            synchronized (DmMediaCache.class) {
                if (instance == null) {
                    instance = new DmMediaCache(context);
                }
            }
        }
        return instance;
    }

    public void trimIfNeededAsync() {
        // Queued behind any pending downloads, so the trim sees files that earlier prefetches have
        // just written.
        worker.execute(this::trimCacheIfNeeded);
    }

    public void clearAllAsync() {
        // Runs after every task queued before it, so downloads already queued finish first and
        // their files are removed as well.
        worker.execute(this::clearAll);
    }

    /**
     * Intercepta /sydaro/dm-media/* quando possível.
     * Sem cópia local, agenda o download e deixa a WebView carregar normalmente.
     */
    public WebResourceResponse maybeIntercept(Uri uri) {
        if (uri == null || !isDmMedia(uri)) {
            // Returning null makes the WebView load the request over the network itself.
            return null;
        }
        File cached = fileForUri(uri);
        // A zero-length file counts as a miss: it is not served, and a new download is queued that
        // overwrites it.
        if (cached != null && cached.isFile() && cached.length() > 0) {
            try {
                String mime = mimeForPath(uri.getPath());
                InputStream stream = new FileInputStream(cached);
                // Touching the modification time marks the file as recently used, which
                // trimCacheIfNeeded relies on for its oldest-first order.
                cached.setLastModified(System.currentTimeMillis());
                // The MIME type comes from the path's extension, not from the original response;
                // the encoding is left null for binary media.
                return new WebResourceResponse(mime, null, stream);
            } catch (Exception ignored) {
            }
        }
        // Reached on a miss or when opening the file failed. This request still goes to the
        // network, and the copy only helps later requests; repeated misses before the download
        // finishes each queue another fetch.
        prefetchAsync(uri);
        return null;
    }

    private void prefetchAsync(Uri uri) {
        worker.execute(() -> {
            byte[] data = fetchWithSession(uri);
            // A null result covers non-200 responses, errors and oversized bodies; only a
            // non-empty body within the limit is stored, followed by a trim because the write may
            // push the total over the cap.
            if (data != null && data.length > 0 && data.length <= MAX_SINGLE_BYTES) {
                storeBytes(uri, data);
                trimCacheIfNeeded();
            }
        });
    }

    public String diagnosticsJson() {
        // Counts regular files directly in the root, where fileForUri puts every item; leftover
        // .tmp files are counted too.
        long bytes = dirSize(rootDir);
        int files = countFiles(rootDir);
        // Built by hand; all three values are numbers, so nothing needs escaping.
        return "{\"bytes\":" + bytes + ",\"files\":" + files + ",\"max_bytes\":" + MAX_CACHE_BYTES + "}";
    }

    private void clearAll() {
        try {
            File[] files = rootDir.listFiles();
            // listFiles returns null when the directory is missing or unreadable, and then there
            // is nothing to delete.
            if (files == null) return;
            for (File f : files) {
                if (f.isFile()) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
        } catch (Exception ignored) {
        }
    }

    private byte[] fetchWithSession(Uri uri) {
        try {
            // Fetches the intercepted URL unchanged, including its query string.
            HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(CONNECT_MS);
            conn.setReadTimeout(READ_MS);
            conn.setRequestProperty("X-SydaRo-Client", "sfw-app");
            conn.setRequestProperty("User-Agent", appContext.getSharedPreferences("sydaro_app", Context.MODE_PRIVATE)
                .getString("poll_user_agent", "SydaRoAndroid"));
            // Cookies come from the WebView's CookieManager for this exact URL, so the download
            // uses the same login session as the page; without any, the request goes out
            // unauthenticated.
            String cookies = CookieManager.getInstance().getCookie(uri.toString());
            if (cookies != null && !cookies.isEmpty()) {
                conn.setRequestProperty("Cookie", cookies);
            }
            // Only a plain 200 is accepted; other success codes such as 206 are treated as failure
            // and nothing is cached.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return null;
            }
            // Returns -1 when the length is unknown, which passes this check, so the running count
            // below is the real guard; a declared 50 MiB body is refused here before any byte is
            // read.
            long declared = conn.getContentLengthLong();
            if (declared > MAX_SINGLE_BYTES) {
                conn.disconnect();
                return null;
            }
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int total = 0;
            int n;
            while ((n = in.read(buffer)) >= 0) {
                // A zero-byte read just loops again; only -1 ends the stream.
                if (n == 0) continue;
                total += n;
                // Gives up as soon as the running total passes 47,185,920 bytes, discarding what
                // was buffered.
                if (total > MAX_SINGLE_BYTES) {
                    in.close();
                    conn.disconnect();
                    return null;
                }
                out.write(buffer, 0, n);
            }
            in.close();
            conn.disconnect();
            return out.toByteArray();
        } catch (Exception ignored) {
            // Any failure, including timeouts and malformed URLs, yields null, which the caller
            // treats as nothing to store.
            return null;
        }
    }

    private void storeBytes(Uri uri, byte[] data) {
        File dest = fileForUri(uri, true);
        // Null when the path is outside the DM media prefix.
        if (dest == null) return;
        File tmp = new File(dest.getPath() + ".tmp");
        try {
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists()) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            // Written beside the cache file and renamed into place, so a hit never reads a file
            // that is still being written, and a failed write leaves nothing behind.
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(data);
                fos.flush();
            }
            // If the rename fails, the temporary copy is removed and the item stays uncached until
            // a later miss fetches it again.
            if (!tmp.renameTo(dest)) tmp.delete();
        } catch (Exception ignored) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
        }
    }

    private File fileForUri(Uri uri) {
        return fileForUri(uri, false);
    }

    private File fileForUri(Uri uri, boolean create) {
        String path = uri.getPath() != null ? uri.getPath() : "";
        if (!path.startsWith("/sydaro/dm-media/")) {
            return null;
        }
        // Each path becomes one flat file name, so everything lives directly in the root directory
        // and the top-level-only scans in dirSize, countFiles, clearAll and trim see every cached
        // item. Example: /sydaro/dm-media/a/b.jpg becomes sydaro_dm-media_a_b.jpg.
        String rel = path.substring(1).replace('/', '_');
        // Any other character, such as a space, % or a non-ASCII letter, becomes an underscore.
        // The query is not part of the path, so URLs that differ only in their query map to the
        // same file.
        rel = rel.replaceAll("[^a-zA-Z0-9._-]", "_");
        if (rel.isEmpty()) return null;
        File file = new File(rootDir, rel);
        if (create) {
            // The flattened name has no separator, so the parent is always rootDir; mkdirs matters
            // only if the root was removed.
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
        }
        return file;
    }

    private static boolean isDmMedia(Uri uri) {
        // Lower-cased with a fixed locale, so the comparison does not depend on the device
        // language.
        String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.US) : "";
        // Only URLs on the media host or one of its subdomains, with a path under
        // /sydaro/dm-media/, are intercepted.
        if (!host.equals("mediahub.example") && !host.endsWith(".mediahub.example")) {
            return false;
        }
        String path = uri.getPath() != null ? uri.getPath() : "";
        return path.startsWith("/sydaro/dm-media/");
    }

    /**
     * Chosen from the extension alone, ignoring case: /sydaro/dm-media/x/CLIP.MOV gives
     * video/quicktime, and an unknown extension gives application/octet-stream.
     */
    private static String mimeForPath(String path) {
        if (path == null) {
            return "application/octet-stream";
        }
        String p = path.toLowerCase(Locale.US);
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".mp4")) return "video/mp4";
        if (p.endsWith(".webm")) return "video/webm";
        if (p.endsWith(".mov")) return "video/quicktime";
        return "application/octet-stream";
    }

    private void trimCacheIfNeeded() {
        try {
            long total = dirSize(rootDir);
            if (total <= MAX_CACHE_BYTES) return;
            File[] files = rootDir.listFiles();
            // With fewer than two files nothing is removed, even above the cap.
            if (files == null || files.length < 2) return;
            // Hits refresh the modification time, so oldest-first here means the least recently
            // used items go first.
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            // Remove os mais antigos até ficar em 75% do limite
            long target = MAX_CACHE_BYTES / 4 * 3;
            // Example: at 160 MiB the loop deletes the oldest files until the running total is at
            // or below 112.5 MiB; a file that fails to delete is skipped and not subtracted.
            for (File f : files) {
                if (total <= target) break;
                if (!f.isFile()) continue;
                long len = f.length();
                if (f.delete()) {
                    total -= len;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Not recursive: only files directly in dir count.
     */
    private static long dirSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        for (File f : files) {
            if (f.isFile()) size += f.length();
        }
        return size;
    }

    /**
     * Same top-level scan as dirSize, counting files instead of bytes.
     */
    private static int countFiles(File dir) {
        int n = 0;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        for (File f : files) {
            if (f.isFile()) n++;
        }
        return n;
    }
}
