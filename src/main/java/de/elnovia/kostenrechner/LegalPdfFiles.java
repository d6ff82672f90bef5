/*
 * Keeps PDF documents in a private app folder, each named by the lowercase hex SHA-256 of its
 * bytes, and turns single pages into PNG images. store checks Base64 input, confirms that
 * Android's PdfRenderer opens it with 1 to 100 pages, and commits it atomically. file maps a hash
 * to that stored copy, first restoring it from bundled assets when the hash belongs to a built-in
 * entry. bytes, encoded and page all go through file, so they share its hash check and built-in
 * fallback. store and file lock on the class, so a restore and a concurrent store do not
 * interleave.
 */
package de.elnovia.kostenrechner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.json.JSONObject;

/** Stores legal PDF files under their SHA-256 hash and renders their pages. */
public final class LegalPdfFiles {
    /**
     * Byte cap of 2,000,000, applied to decoded uploads in store and to every stream that read
     * consumes, including assets and stored files.
     */
    private static final int MAX = 2_000_000;
    /**
     * Each entry pairs an asset name under legal/ with the hash its bytes must have; file uses
     * this table to recreate a missing copy.
     */
    private static final String[][] BUILTINS = {
        {"tow", "3771a3f7abdbe831054dc512fb85e80fa031e63fd25592653941c93ed8ab3857"},
        {"crane", "6cd5a7e20c2acb13976c38795cfe122b2bd538afdc1793e6dd0f4617a5cb24b4"},
        {"rental", "d6a91044ec22c21ae947417ca4464a527a0093ccf4f60914a75df1e205f5bec7"},
    };

    /**
     * Creates the folder on demand; because isDirectory is checked first, an existing folder
     * passes even though mkdirs would then return false.
     */
    private static File directory(Context context) throws IOException {
        File directory = new File(context.getFilesDir(), "legal-pdf");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("AGB-Speicher nicht verfügbar.");
        }
        return directory;
    }

    /**
     * Each digest byte is masked to 0..255 and printed as two lowercase hex digits, giving 64
     * characters, the form that file's pattern accepts.
     */
    public static String hash(byte[] pdf) throws Exception {
        StringBuilder builder = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(pdf)) {
            builder.append(String.format("%02x", item & 0xff));
        }
        return builder.toString();
    }

    /**
     * The try-with-resources head closes the given stream in every case, and reading stops as soon
     * as more than MAX bytes are collected, so an oversized source is never fully buffered.
     */
    private static byte[] read(InputStream input) throws Exception {
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
                if (output.size() > MAX) throw new IOException("Maximal 2 MB je AGB-PDF.");
            }
            return output.toByteArray();
        }
    }

    /**
     * openInputStream can return null for some providers, so that case gets its own error instead
     * of a NullPointerException in read.
     */
    public static byte[] readUri(Context context, Uri uri) throws Exception {
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) throw new IOException("PDF konnte nicht geöffnet werden.");
        return read(input);
    }

    /**
     * Opening the file with PdfRenderer is the real validity test: a file it cannot parse throws
     * here, and page counts outside 1..100 are rejected.
     */
    private static int inspect(File file) throws Exception {
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
            file, ParcelFileDescriptor.MODE_READ_ONLY
        ); PdfRenderer renderer = new PdfRenderer(descriptor)) {
            int pages = renderer.getPageCount();
            if (pages < 1 || pages > 100)
                throw new IOException("AGB-PDF muss 1 bis 100 Seiten enthalten.");
            return pages;
        }
    }

    public static synchronized JSONObject store(Context context, String encoded) throws Exception {
        // Cheap length check before decoding. Base64 turns 3 bytes into 4 characters, so 2,000,000
        // bytes need about 2,666,668 characters, and 2,800,000 leaves room for the line breaks
        // that DEFAULT decoding accepts.
        if (encoded == null || encoded.length() > 2_800_000) {
            throw new IOException("Maximal 2 MB je AGB-PDF.");
        }
        byte[] pdf = Base64.decode(encoded, Base64.DEFAULT);
        // Header check on the first five bytes; the length test before it keeps new String from
        // reading past a shorter array.
        if (pdf.length < 5 || pdf.length > MAX
            || !new String(pdf, 0, 5, "US-ASCII").equals("%PDF-")) {
            throw new IOException("Keine gültige PDF-Datei.");
        }
        String sha256 = hash(pdf);
        File target = new File(directory(context), sha256 + ".pdf");
        // A matching hash means matching content, so an already stored file is only re-inspected
        // for its page count and is not rewritten.
        if (target.isFile())
            return new JSONObject().put("sha256", sha256).put("pages", inspect(target));
        // The bytes go to a temporary file first, so a PDF that PdfRenderer rejects never appears
        // under its hash name.
        File temporary = File.createTempFile("check-", ".pdf", directory(context));
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(pdf);
            }
            int pages = inspect(temporary);
            AtomicFile atomic = new AtomicFile(target);
            // AtomicFile writes beside the target and swaps it in on finishWrite, while failWrite
            // discards partial data, so readers see either no file or the complete one.
            FileOutputStream output = atomic.startWrite();
            try {
                output.write(pdf);
                atomic.finishWrite(output);
            } catch (Exception exception) {
                atomic.failWrite(output);
                throw exception;
            }
            return new JSONObject().put("sha256", sha256).put("pages", pages);
        } finally {
            // Runs on success and failure alike, so check- files do not pile up in the folder.
            temporary.delete();
        }
    }

    public static synchronized File file(Context context, String sha256) throws Exception {
        // Only 64 lowercase hex characters are allowed, which keeps the value from naming any path
        // outside the folder.
        if (sha256 == null || !sha256.matches("[a-f0-9]{64}")) {
            throw new IOException("Ungültige AGB-Kennung.");
        }
        File cached = new File(directory(context), sha256 + ".pdf");
        if (!cached.isFile()) {
            for (String[] item : BUILTINS) {
                if (!item[1].equals(sha256)) continue;
                // The asset is hashed again before storing, so a bundled file that does not match
                // its table entry is reported instead of being saved under the wrong name.
                byte[] builtin = read(context.getAssets().open("legal/" + item[0] + ".pdf"));
                if (!hash(builtin).equals(sha256)) throw new IOException("AGB-Datei beschädigt.");
                // Goes through store for its checks and atomic write; the nested synchronized call
                // works because Java monitors are reentrant.
                store(context, Base64.encodeToString(builtin, Base64.NO_WRAP));
                break;
            }
        }
        // Reached both for unknown hashes and for built-in entries whose restore left no file.
        if (!cached.isFile()) throw new FileNotFoundException("AGB-PDF fehlt auf diesem Gerät.");
        return cached;
    }

    public static byte[] bytes(Context context, String sha256) throws Exception {
        byte[] pdf = read(new FileInputStream(file(context, sha256)));
        // Hashing again detects a stored file whose contents changed on disk after it was written.
        if (!hash(pdf).equals(sha256)) throw new IOException("AGB-Datei beschädigt.");
        return pdf;
    }

    public static String encoded(Context context, String sha256) throws Exception {
        return Base64.encodeToString(bytes(context, sha256), Base64.NO_WRAP);
    }

    public static String page(Context context, String sha256, int page) throws Exception {
        File file = file(context, sha256);
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
            file, ParcelFileDescriptor.MODE_READ_ONLY
        ); PdfRenderer renderer = new PdfRenderer(descriptor)) {
            // page is zero-based, so a three-page PDF accepts 0 to 2.
            if (page < 0 || page >= renderer.getPageCount()) {
                throw new IOException("PDF-Seite nicht vorhanden.");
            }
            try (PdfRenderer.Page rendered = renderer.openPage(page)) {
                // The output keeps the page's aspect ratio at a fixed width of 1600. An A4 page of
                // 595 by 842 points gives round(1600*842/595) = 2264 rows. A page twice as tall as
                // wide would give 3200, so height is capped at 2400 and width becomes 1200.
                int width = 1600;
                int height = (int) Math.round(width * (double) rendered.getHeight()
                    / rendered.getWidth());
                if (height > 2400) {
                    height = 2400;
                    width = (int) Math.round(height * (double) rendered.getWidth()
                        / rendered.getHeight());
                }
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                try {
                    // A new bitmap starts transparent, so filling it white first makes unpainted
                    // PDF areas come out white in the PNG.
                    bitmap.eraseColor(Color.WHITE);
                    rendered.render(
                        bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                    );
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                    return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                } finally {
                    // Frees pixel memory at once, also when render or compress throws.
                    bitmap.recycle();
                }
            }
        }
    }
}
