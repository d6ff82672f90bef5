/*
 * Decodes an image picked through a content URI, downsamples it, applies its EXIF orientation,
 * scales it to a size limit and encodes it. Ordinary photos are saved as JPEG under a name made
 * from the SHA-256 of the encoded bytes and are returned by id. Transparent or detail-preserving
 * imports are returned inline as a data URL and are not saved. photo turns an id back into a file,
 * read loads it under a 2,000,000-byte cap, and data wraps the result as a JPEG data URL.
 */
package de.elnovia.kostenrechner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.json.JSONObject;

/** Imports images and stores them locally without any network access. */
public final class LocalMedia {
    private LocalMedia() {}

    public static File directory(Context context) {
        File dir = new File(context.getFilesDir(), "media");
        dir.mkdirs();
        return dir;
    }

    /**
     * The 64-character lowercase hex check matches the ids importImage produces and keeps the
     * value from naming anything outside the media folder.
     */
    public static File photo(Context context, String id) throws IOException {
        if (id == null || !id.matches("[a-f0-9]{64}")) throw new IOException("Ungültiges Bild");
        return new File(directory(context), id + ".jpg");
    }

    /**
     * Any failure, such as a bad id, a missing file or a file over the size cap, yields an empty
     * string instead of an exception.
     */
    public static String data(Context context, String id) {
        try {
            return "data:image/jpeg;base64," + Base64.encodeToString(read(photo(context, id)), Base64.NO_WRAP);
        } catch (Exception ignored) { return ""; }
    }

    public static byte[] read(File file) throws IOException {
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) {
                // Stops once more than 2,000,000 bytes are collected, so an oversized file is
                // never fully buffered.
                output.write(buffer, 0, read); if (output.size() > 2_000_000) throw new IOException("Bild zu groß");
            }
            return output.toByteArray();
        }
    }

    /**
     * Two-argument form with preserveDetail turned off.
     */
    public static JSONObject importImage(Context context, Uri uri, boolean transparent) throws Exception {
        return importImage(context, uri, transparent, false);
    }

    public static JSONObject importImage(Context context, Uri uri, boolean transparent, boolean preserveDetail) throws Exception {
        // This first pass reads only the dimensions. The URI is opened three times because each
        // decode consumes its stream.
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Bildformat kann nicht gelesen werden");
        // max is the final longest side: 2400 with preserveDetail, otherwise 512 for transparent
        // images and 1280 for the rest.
        int max = preserveDetail ? 2400 : transparent ? 512 : 1280; bounds.inSampleSize = 1;
        // inSampleSize doubles until the decoded longest side is at most twice max, or at most max
        // with preserveDetail. A 4000 by 3000 photo with max 1280 stops at 2 and decodes to 2000
        // by 1500.
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > (preserveDetail ? max : max * 2))
            bounds.inSampleSize *= 2;
        bounds.inJustDecodeBounds = false;
        Bitmap bitmap; try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bitmap == null) throw new IOException("Bild kann nicht gelesen werden");
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        // EXIF is read from a fresh stream; if it cannot be read, the image keeps its decoded
        // orientation.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(input).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception ignored) { /* EXIF optional */ }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
            // Transpose and transverse combine a quarter turn with a mirror, so they use setRotate
            // followed by postScale.
            case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(270); matrix.postScale(-1, 1); break;
        }
        Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can return the same instance for an identity matrix, so the source is
        // recycled only when a new bitmap was made; the scaling step below follows the same rule.
        if (oriented != bitmap) bitmap.recycle(); bitmap = oriented;
        // factor never exceeds 1, so images are only shrunk. The 2000 by 1500 example gets
        // 1280/2000 = 0.64 and becomes 1280 by 960, and Math.max(1, ...) keeps a thin image at
        // least one pixel wide.
        float factor = Math.min(1f, max / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * factor)),
            Math.max(1, Math.round(bitmap.getHeight() * factor)), true);
        if (scaled != bitmap) bitmap.recycle(); bitmap = scaled;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG ignores the quality value, so 92 or 72 only affects JPEG output.
        bitmap.compress(transparent ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, preserveDetail ? 92 : 72, output);
        // A transparent PNG above 400,000 bytes is halved in each dimension once and re-encoded.
        // There is no further loop, so the result can still exceed that size.
        if (transparent && output.size() > 400_000) {
            Bitmap smaller = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 2),
                Math.max(1, bitmap.getHeight() / 2), true);
            bitmap.recycle(); bitmap = smaller; output.reset(); bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        // Width and height are read before recycle, which invalidates the bitmap.
        JSONObject result = new JSONObject().put("width", bitmap.getWidth()).put("height", bitmap.getHeight()).put("caption", "");
        bitmap.recycle(); byte[] bytes = output.toByteArray();
        if (transparent || preserveDetail) return result.put("dataUrl", (transparent ? "data:image/png;base64," : "data:image/jpeg;base64,")
            + Base64.encodeToString(bytes, Base64.NO_WRAP));
        StringBuilder id = new StringBuilder();
        // The id is the hex SHA-256 of the final JPEG bytes, so identical output maps to the same
        // file, and an existing file is left unchanged.
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) id.append(String.format("%02x", item & 255));
        File file = photo(context, id.toString());
        if (!file.exists()) try (FileOutputStream stream = new FileOutputStream(file)) { stream.write(bytes); }
        return result.put("id", id.toString());
    }
}
