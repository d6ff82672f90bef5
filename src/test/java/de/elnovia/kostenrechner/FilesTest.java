/*
 * Exercises the bridge's file paths: picking photos from the gallery and the camera, logo and scan
 * conversion, PDF sharing and saving, and the settings backup. Each test starts a call, answers
 * the activity that call launched with app.answer, and then checks the media inbox, the written
 * files or the scripts sent to the page. The fixture photo is copied into the cache before each
 * test so answers can point at a real file.
 */
package de.elnovia.kostenrechner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Photos and logos, PDF output and the settings backup, with the other apps' results. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    final PageConsole app = new PageConsole();
    File photo;

    @Before public void start() throws Exception {
        app.start();
        photo = new File(app.activity().getCacheDir(), "rotated.jpg");
        Files.write(photo.toPath(), getClass().getResourceAsStream("/rotated.jpg").readAllBytes());
    }

    Object call(String method, Object... arguments) throws Exception { return app.call(method, arguments); }

    JSONArray photos() throws Exception { return new JSONObject((String) call("mediaInbox")).getJSONArray("photos"); }

    /**
     * A share goes through a chooser, so the wrapped intent is unwrapped to reach the stream
     * extra.
     */
    Intent started() {
        Intent intent = shadowOf(app.activity()).getNextStartedActivity();
        return intent.getAction().equals(Intent.ACTION_CHOOSER) ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : intent;
    }

    @Test public void galleryPickStopsAtTheLimitAndWaitsForTheAck() throws Exception {
        call("pickMedia", "photo", 0, false, 2, "order-1");
        // Three photos are offered, but the inbox keeps only two, the limit passed to pickMedia.
        app.answer(photo, photo, photo);
        assertEquals("window.receiveMedia && window.receiveMedia()", app.scripts().get(0));
        JSONArray photos = photos();
        assertEquals(2, photos.length());
        // The test expects the fixture to come back 40 wide and 80 high.
        assertEquals(40, photos.getJSONObject(0).getInt("width"));
        assertEquals(80, photos.getJSONObject(0).getInt("height"));
        assertTrue(((String) call("readMedia", photos.getJSONObject(0).getString("id"))).startsWith("data:image/jpeg;base64,"));
        // A wrong token leaves the inbox as it is; only the inbox's own token empties it.
        call("ackMedia", "falsch");
        assertEquals(2, photos().length());
        call("ackMedia", new JSONObject((String) call("mediaInbox")).getString("token"));
        assertEquals("", call("mediaInbox"));
    }

    @Test public void cameraCaptureGoesThroughTheProviderAndSurvivesRecreation() throws Exception {
        call("pickMedia", "rental-photo", 1, true, 1, "order-2");
        Intent capture = shadowOf(app.activity()).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The file name of the output URI is kept to check below that the cache file is gone.
        String name = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class).getLastPathSegment();
        // The result arrives after recreation, so the pending capture must survive it.
        app.recreate();
        app.answer(photo);
        assertEquals(1, photos().length());
        assertTrue(new File(app.activity().getFilesDir(), "media/" + photos().getJSONObject(0).getString("id") + ".jpg").isFile());
        // After import, the photo sits in files/media under its inbox id, and the camera file in
        // the cache is removed.
        assertTrue(!new File(app.activity().getCacheDir(), "camera/" + name).exists());
    }

    @Test public void logoNeedsTheUnlockAndComesBackAsPngAndAnOcrScanAsJpeg() throws Exception {
        call("pickMedia", "logo", 0, false, 1, "");
        // While settings are locked, a logo pick starts nothing.
        assertNull(shadowOf(app.activity()).getNextStartedActivityForResult());
        call("unlockSettings", "1234");
        call("pickMedia", "logo", 0, false, 1, "");
        app.answer(photo);
        assertTrue(photos().getJSONObject(0).getString("dataUrl").startsWith("data:image/png;base64,"));
        call("pickMedia", "ocr-tow", 0, false, 1, "");
        app.answer(photo);
        String scan = photos().getJSONObject(0).getString("dataUrl");
        assertTrue(scan.startsWith("data:image/jpeg;base64,"));
        // A JPEG begins with the byte 0xFF, which confirms the scan really is JPEG.
        assertEquals((byte) 0xFF, Base64.decode(scan.substring(scan.indexOf(',') + 1), 0)[0]);
    }

    @Test public void pdfIsSharedThroughTheProviderOrSavedToTheChosenDocument() throws Exception {
        byte[] pdf = "%PDF-1.4 Auftrag".getBytes(StandardCharsets.US_ASCII);
        String encoded = Base64.encodeToString(pdf, Base64.NO_WRAP);
        // Bytes without the PDF header are refused before anything is shared.
        assertEquals(false, call("outputPdf", Base64.encodeToString("Kein PDF".getBytes(StandardCharsets.US_ASCII), 0), "Auftrag", true));
        assertEquals(true, call("outputPdf", encoded, "Auftrag 12/3", true));
        Uri shared = started().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // "Auftrag 12/3" becomes "Auftrag-12-3-<digits>.pdf", and 16 is the byte length of
        // "%PDF-1.4 Auftrag".
        assertTrue(app.open(shared), app.open(shared).matches("Auftrag-12-3-[0-9]+\\.pdf, 16 bytes, application/pdf, 16 bytes read"));
        assertEquals(true, call("outputPdf", encoded, "Auftrag 12/4", false));
        File target = new File(app.activity().getCacheDir(), "gespeichert.pdf");
        app.answer(target);
        assertArrayEquals(pdf, Files.readAllBytes(target.toPath()));
        // Saving to the chosen document sends a notice to the page.
        assertEquals("window.nativeNotice(\"PDF gespeichert.\")", app.scripts().get(0));
    }

    @Test public void settingsBackupRoundTripsAndIsGuarded() throws Exception {
        String backup = "{\"version\":2,\"vehicles\":[\"LKW\"],\"extras\":[]}";
        call("importConfig");
        assertNull(shadowOf(app.activity()).getNextStartedActivityForResult());
        call("unlockSettings", "1234");
        // A backup with version 1 is refused for sharing, while version 2 is accepted.
        assertEquals(false, call("shareConfig", "{\"version\":1}"));
        assertEquals(true, call("shareConfig", backup));
        // 44 is the character count of the backup string.
        assertTrue(app.open(started().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)).endsWith("application/json, 44 bytes read"));
        call("exportConfig", backup);
        File target = new File(app.activity().getCacheDir(), "sicherung.json");
        app.answer(target);
        assertEquals(backup, new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        call("importConfig");
        // Read once here so the next read starts with the import's script.
        app.scripts();
        app.answer(target);
        assertEquals("window.receiveImport(" + JSONObject.quote(backup) + ")", app.scripts().get(0));
        call("importConfig");
        call("lockSettings");
        // An import answered after the lock gives the page one script reporting that settings are
        // locked.
        app.answer(target);
        List<String> scripts = app.scripts();
        assertTrue(scripts.toString(), scripts.size() == 1 && scripts.get(0).contains("Einstellungen sind gesperrt."));
    }
}
