package net.sydaro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import net.sydaro.standin.SiteStandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Saving media, the DM media cache, the device gallery and app updates. */
public class MediaTest extends AppTestBase {

    /**
     * Returns the object registered under JS_INTERFACE, cast to the bridge type.
     */
    private static SydaRoBridge bridge(MainActivity activity) {
        return (SydaRoBridge) shadowOf(activity.webView).getJavascriptInterface(MainActivity.JS_INTERFACE);
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * Fills the array with i * 7 truncated to a byte and can overwrite bytes 4 to 7 with a
     * four-character ASCII tag; for example, bytes(64, "ftyp") puts the tag where an MP4 header
     * has its box type.
     */
    private static byte[] bytes(int size, String typeAtFour) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 7);
        if (typeAtFour != null) System.arraycopy(typeAtFour.getBytes(), 0, data, 4, 4);
        return data;
    }

    /** The page's script sends a file as base64 chunks of whole groups, on the bridge's own thread. */
    private static JSONObject save(SydaRoBridge bridge, String id, String mime, String name, byte[] data)
        throws Exception {
        String[] result = new String[1];
        Thread page = new Thread(() -> {
            bridge.saveMediaBegin(id, mime, name);
            String b64 = Base64.encodeToString(data, Base64.NO_WRAP);
            // A chunk is 400 base64 characters, a multiple of 4, so every chunk holds whole groups
            // (300 bytes); for example, 3000 bytes encode to 4000 characters, which gives 10
            // chunks.
            for (int i = 0; i < b64.length(); i += 400) {
                // If any chunk is refused, the thread returns without calling finish, result[0]
                // stays null and the assertion below fails.
                if (!bridge.saveMediaAppend(id, b64.substring(i, Math.min(b64.length(), i + 400)))) return;
            }
            result[0] = bridge.saveMediaFinish(id);
        });
        page.start();
        // join() waits for the page thread; idling the main looper afterwards runs the toasts and
        // other UI work the bridge posted.
        page.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("a chunk was refused", result[0]);
        return new JSONObject(result[0]);
    }

    @Test
    public void savedPhotosAndVideosLandInTheMediaStore() throws Exception {
        SydaRoBridge bridge = bridge(launch(null));
        byte[] jpeg = bytes(3000, null);
        JSONObject photo = save(bridge, "p1", "image/jpeg", "foto.jpg", jpeg);
        assertTrue(photo.toString(), photo.getBoolean("ok"));
        // Photos are reported in Fotos/SydaRo and inserted under the Images collection; videos go
        // to DCIM/SydaRo under the Video collection.
        assertEquals("Fotos/SydaRo", photo.getString("folder"));
        assertTrue(photo.getString("uri").startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        assertArrayEquals(jpeg, read(Uri.parse(photo.getString("uri"))));
        // The toast joins the folder and the given file name.
        assertEquals("Salvo em Fotos/SydaRo/foto.jpg", ShadowToast.getTextOfLatestToast());

        byte[] mp4 = bytes(5000, "ftyp");
        // The name "clip" has no extension and the save still succeeds.
        JSONObject video = save(bridge, "v1", "video/mp4", "clip", mp4);
        assertTrue(video.toString(), video.getBoolean("ok"));
        assertEquals("DCIM/SydaRo", video.getString("folder"));
        assertTrue(video.getString("uri").startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()));
        assertArrayEquals(mp4, read(Uri.parse(video.getString("uri"))));

        byte[] webm = bytes(5000, null);
        // Overwrites the first four bytes with a fixed header so the file is accepted as
        // video/webm.
        System.arraycopy(new byte[]{0x1A, 0x45, (byte) 0xDF, (byte) 0xA3}, 0, webm, 0, 4);
        JSONObject clip = save(bridge, "w1", "video/webm", "clip.webm", webm);
        assertTrue(clip.toString(), clip.getBoolean("ok"));
        assertArrayEquals(webm, read(Uri.parse(clip.getString("uri"))));
    }

    @Test
    public void saveErrorPaths() throws Exception {
        SydaRoBridge bridge = bridge(launch(null));
        assertFalse(bridge.saveMediaAppend("nope", "AAAA"));
        assertEquals("session_missing", new JSONObject(bridge.saveMediaFinish("nope")).getString("error"));
        // 31 bytes is rejected as empty_file.
        assertEquals("empty_file", save(bridge, "e1", "image/jpeg", "a.jpg", bytes(31, null)).getString("error"));
        // 400 bytes with no "ftyp" tag at offset 4 is rejected as corrupt_mp4.
        assertEquals("corrupt_mp4", save(bridge, "c1", "video/mp4", "b.mp4", bytes(400, null)).getString("error"));
        bridge.saveMediaBegin("../escape", "image/jpeg", "x.jpg");
        // An id with "../" gets no usable session, so its append is refused.
        assertFalse(bridge.saveMediaAppend("../escape", "AAAA"));
    }

    @Test
    public void dmMediaIsFetchedOnceThenServedFromTheCache() throws Exception {
        SiteStandIn.User ana = loggedIn("ana");
        byte[] image = png();
        site.putFile("/sydaro/dm-media/7/a.png", "image/png", image, ana);
        MainActivity activity = launch(null);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        String url = "https://www.mediahub.example/sydaro/dm-media/7/a.png";
        // A null response means the WebView loads the URL itself for this miss.
        assertNull(client.shouldInterceptRequest(activity.webView, request(url)));
        await("cached", () -> bridge(activity).getDmCacheDiagnostics().contains("\"files\":1"));
        WebResourceResponse hit = client.shouldInterceptRequest(activity.webView, request(url));
        assertEquals("image/png", hit.getMimeType());
        assertArrayEquals(image, hit.getData().readAllBytes());
        // The site saw exactly one fetch, so the second response came from the cache.
        assertEquals(1, site.fetchCount("/sydaro/dm-media/7/a.png"));
        assertNull(client.shouldInterceptRequest(activity.webView,
            request("https://www.othermediahub.example/sydaro/dm-media/7/a.png")));

        site.putFile("/sydaro/dm-media/7/b.png", "image/png", image, ana);
        site.putFile("/other/7/b.png", "image/png", image, ana);
        // A different host (feedsite) and, below, a path outside /sydaro/dm-media are not
        // intercepted and are not cached either.
        assertNull(client.shouldInterceptRequest(activity.webView,
            request("https://www.feedsite.example/sydaro/dm-media/7/b.png")));
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://www.mediahub.example/other/7/b.png")));
        bridge(activity).clearDmChatCache();
        await("cleared", () -> bridge(activity).getDmCacheDiagnostics().contains("\"files\":0"));
        // No request for either b.png reached the site, so those misses caused no background
        // fetch.
        assertTrue(site.requests().stream().noneMatch(r -> r.contains("b.png")));
    }

    /**
     * Inserts a file into a MediaStore collection with a name, MIME type and relative folder, then
     * writes its bytes.
     */
    private Uri insert(Uri collection, String name, String mime, String folder, byte[] data) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        Uri uri = app.getContentResolver().insert(collection, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            out.write(data);
        }
        return uri;
    }

    @Test
    public void deviceGalleryListsScansAndServesPicks() throws Exception {
        MainActivity activity = launch(null);
        SydaRoBridge bridge = bridge(activity);
        Uri photo = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg", "image/jpeg", "Pictures/", png());
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "b.jpg", "image/jpeg", "Pictures/", png());
        Uri clip = insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "c.mp4", "video/mp4", "DCIM/", bytes(64, "ftyp"));

        assertEquals("[]", bridge.listDeviceGalleryFolders());
        bridge.requestDeviceGalleryPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO),
            Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        assertTrue(bridge.hasDeviceGalleryPermission());

        JSONArray folders = new JSONArray(bridge.listDeviceGalleryFolders());
        // Two folders come back with DCIM first; the second, Pictures, counts its two photos.
        assertEquals(2, folders.length());
        assertEquals("DCIM", folders.getJSONObject(0).getString("id"));
        assertEquals(2, folders.getJSONObject(1).getInt("count"));
        // Three items with offset 0 and limit 2 give 2 items, hasMore true and nextOffset 2;
        // offset 2 returns the last item with hasMore false.
        JSONObject page = new JSONObject(bridge.scanDeviceGallery("all", 0, 2));
        assertEquals(2, page.getJSONArray("items").length());
        assertTrue(page.getBoolean("hasMore"));
        assertEquals(2, page.getInt("nextOffset"));
        JSONObject rest = new JSONObject(bridge.scanDeviceGallery("all", 2, 2));
        assertFalse(rest.getBoolean("hasMore"));
        JSONObject videos = new JSONObject(bridge.scanDeviceGallery("videos", 0, 10));
        assertEquals(clip.toString(), videos.getJSONArray("items").getJSONObject(0).getString("uri"));
        // A folder id such as "Pictures" filters the scan to that folder's two photos.
        assertEquals(2, new JSONObject(bridge.scanDeviceGallery("Pictures", 0, 10)).getJSONArray("items").length());

        String pick = bridge.prepareDeviceMediaPick(photo.toString());
        // A pick becomes an https URL on the feedsite host, which the WebView client serves with
        // the file's bytes and MIME type.
        assertTrue(pick, pick.startsWith("https://www.feedsite.example/"));
        WebResourceResponse served = shadowOf(activity.webView).getWebViewClient()
            .shouldInterceptRequest(activity.webView, request(pick));
        assertEquals("image/jpeg", served.getMimeType());
        assertArrayEquals(read(photo), served.getData().readAllBytes());
        // A file: URI is refused with an empty string.
        assertEquals("", bridge.prepareDeviceMediaPick("file:///etc/passwd"));

        bridge.openCreateGalleryPicker();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Intent result = new Intent();
        ClipData picked = ClipData.newRawUri("", photo);
        picked.addItem(new ClipData.Item(clip));
        result.setClipData(picked);
        // Two URIs are returned through ClipData, as a multi-select result from the picker.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
        // Takes the JSON array between the first '[' and the first ']' in the evaluated script.
        JSONArray urls = new JSONArray(js.substring(js.indexOf('[') , js.indexOf(']') + 1));
        assertEquals(2, urls.length());
        // The second URL serves the video's bytes, so the URLs follow the picked order.
        assertArrayEquals(read(clip), shadowOf(activity.webView).getWebViewClient()
            .shouldInterceptRequest(activity.webView, request(urls.getString(1))).getData().readAllBytes());
    }

    @Test
    public void updateApkIsDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = bytes(4096, null);
        site.putFile("/downloads/sydaro.apk", "application/vnd.android.package-archive", apk, null);
        MainActivity activity = launch(null);
        startedActivities();
        bridge(activity).installApkUpdate("https://www.mediahub.example/downloads/sydaro.apk");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, startedActivities().get(0).getAction());
        assertEquals(0, site.fetchCount("/downloads/sydaro.apk"));

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The call with an empty URL comes first, and the checks below show that only the real one
        // led to a download and an installer launch.
        bridge(activity).installApkUpdate("");
        bridge(activity).installApkUpdate("https://www.mediahub.example/downloads/sydaro.apk");
        // The download runs in the background, so the test waits until some activity start has
        // been recorded.
        await("installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = startedActivities().get(0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, read(install.getData()));
        assertEquals(1, site.fetchCount("/downloads/sydaro.apk"));
    }
}
