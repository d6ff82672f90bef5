/*
 * Covers legal PDFs through the bridge: picking a file for a scope, storing it under its SHA-256,
 * reading it back, rendering a page, restoring the bundled document from assets, and refusing bad
 * input or a locked bridge. Each test starts the app and unlocks settings first; one test locks
 * them again to check the refusals.
 */
package de.elnovia.kostenrechner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Legal PDFs (AGB) through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class LegalPdfTest {
    /**
     * The id of the bundled document. Its copy sits at legal-pdf/<id>.pdf and reads back as the
     * legal/tow.pdf asset.
     */
    static final String TOW = "3771a3f7abdbe831054dc512fb85e80fa031e63fd25592653941c93ed8ab3857";
    final PageConsole app = new PageConsole();

    @Before public void unlock() throws Exception {
        app.start();
        app.call("unlockSettings", "1234");
    }

    /** Two pages of 200 by 100 points, each with its left half filled black. */
    static byte[] twoPages() throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int index = 0; index < 2; index++) {
                PDPage page = new PDPage(new PDRectangle(200, 100));
                document.addPage(page);
                // The rectangle covers x 0 to 100 of a 200-point-wide page, which is exactly its
                // left half.
                try (PDPageContentStream content = new PDPageContentStream(document, page)) { content.addRect(0, 0, 100, 100); content.fill(); }
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    static String encode(byte[] bytes) { return Base64.encodeToString(bytes, Base64.NO_WRAP); }

    @Test public void pickedPdfIsStoredReadAndRendered() throws Exception {
        byte[] pdf = twoPages();
        File file = new File(app.activity().getCacheDir(), "agb.pdf");
        Files.write(file.toPath(), pdf);
        app.call("pickLegalPdf", "crane");
        app.answer(file);
        String script = app.scripts().get(0);
        // The script wraps a JSON payload in receiveLegalPdf(...), so the prefix and the closing
        // bracket are cut off before parsing.
        JSONObject payload = new JSONObject(script.substring("window.receiveLegalPdf(".length(), script.length() - 1));
        assertEquals("crane", payload.getString("scope"));
        JSONObject stored = new JSONObject((String) app.call("storeLegalPdf", payload.getString("encoded")));
        // The expected id is the lowercase hex SHA-256 of the file, padded to 64 digits.
        String hash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(pdf)));
        assertEquals(hash, stored.getString("sha256"));
        assertEquals(2, stored.getInt("pages"));
        assertEquals(encode(pdf), app.call("readLegalPdf", hash));
        byte[] png = Base64.decode((String) app.call("renderLegalPdfPage", hash, 1), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // A page of 200 by 100 points renders at 1600 by 800 pixels, so one point becomes eight
        // pixels.
        assertEquals(1600, image.getWidth());
        assertEquals(800, image.getHeight());
        // x 400 lies in the black left half, and x 1200 in the white right half.
        assertEquals(Color.BLACK, image.getPixel(400, 400));
        assertEquals(Color.WHITE, image.getPixel(1200, 400));
    }

    @Test public void builtInComesBackFromAssetsAfterItsCopyIsDeleted() throws Exception {
        byte[] asset = app.activity().getAssets().open("legal/tow.pdf").readAllBytes();
        assertEquals(encode(asset), app.call("readLegalPdf", TOW));
        // After the stored copy is deleted, readLegalPdf still returns the asset bytes.
        assertTrue(new File(app.activity().getFilesDir(), "legal-pdf/" + TOW + ".pdf").delete());
        assertEquals(encode(asset), app.call("readLegalPdf", TOW));
    }

    @Test public void refusesNonPdfsMissingPagesAndTheLockedBridge() throws Exception {
        for (String bad : new String[] {"Kein PDF", "%PDF-1.4 kaputt"})
            assertTrue(bad, new JSONObject((String) app.call("storeLegalPdf", encode(bad.getBytes("US-ASCII")))).has("error"));
        // The test expects an empty string for pages 1 and -1 of the bundled document.
        assertEquals("", app.call("renderLegalPdfPage", TOW, 1));
        assertEquals("", app.call("renderLegalPdfPage", TOW, -1));
        app.call("lockSettings");
        // Once locked, storing gives an error and picking starts nothing.
        assertTrue(new JSONObject((String) app.call("storeLegalPdf", encode(twoPages()))).has("error"));
        app.call("pickLegalPdf", "tow");
        assertNull(shadowOf(app.activity()).getNextStartedActivityForResult());
    }
}
