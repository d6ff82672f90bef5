/*
 * Launches the activity through PageConsole and asks its WebViewClient for resources, checking
 * that it serves the page and stored photos but nothing else.
 */
package de.elnovia.kostenrechner;

import static org.junit.Assert.assertEquals;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The app opens and serves its page. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * Reads the whole response body and decodes it as UTF-8.
     */
    static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) { in.transferTo(out); }
        return out.toString("UTF-8");
    }

    @Test public void servesThePageAndStoredPhotosOnly() throws Exception {
        PageConsole console = new PageConsole();
        console.start();
        assertEquals("https://appassets.androidplatform.net/", Shadows.shadowOf(console.web()).getLastLoadedUrl());
        WebResourceResponse page = console.get("/");
        assertEquals("text/html", page.getMimeType());
        assertEquals(true, body(page).contains("window.handleBack"));
        // A 64-character hex name, under which a three-byte file is stored in the LocalMedia
        // directory and then served as JPEG.
        String id = "ab".repeat(32);
        Files.write(new File(LocalMedia.directory(console.activity()), id + ".jpg").toPath(), new byte[] {1, 2, 3});
        WebResourceResponse photo = console.get("media/" + id + ".jpg");
        assertEquals("image/jpeg", photo.getMimeType());
        assertEquals(3, body(photo).length());
        // An outside URL, an unknown file and app.js each come back with an empty body.
        for (String other : new String[] {"https://example.com/index.html", "secret.txt", "app.js"})
            assertEquals(other, "", body(console.get(other)));
    }
}
