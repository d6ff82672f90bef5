/*
 * Writes a checked JSON settings backup to disk, resolves backup files by name, and copies a
 * backup to a stream with a length check. prepare makes names with the prefix that resolve's
 * pattern requires, and both apply the same 12,000,000-byte limit.
 */
package de.elnovia.kostenrechner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class SettingsBackup {
    private SettingsBackup() {}

    public static File prepare(File directory, String json) throws Exception {
        // Empty or whitespace-only input is refused before any parsing.
        if (json == null || json.trim().isEmpty()) throw new IOException("Die Einstellungssicherung ist leer.");
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // The limit applies to the UTF-8 byte count, which is exactly what is written and later
        // compared with the file length.
        if (bytes.length > 12_000_000) throw new IOException("Die Einstellungssicherung ist zu groß.");
        JSONObject value = new JSONObject(json);
        // A backup must be version 2 and contain both vehicles and extras as arrays; invalid JSON
        // throws from the constructor before this check.
        if (value.optInt("version") != 2 || value.optJSONArray("vehicles") == null
                || value.optJSONArray("extras") == null)
            throw new IOException("Ungültige Einstellungssicherung.");
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Sicherungsordner konnte nicht erstellt werden.");
        File file = File.createTempFile("PTP-Einstellungen-", ".json", directory);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
            output.flush();
            // The file descriptor is synced so the data is on disk before the length check and
            // before the file is handed out.
            output.getFD().sync();
        } catch (Throwable error) {
            // Any write failure removes the partial temp file before the error is rethrown.
            file.delete();
            throw error;
        }
        // The length is read after writing, so a short write is caught and the file removed.
        if (file.length() != bytes.length || file.length() == 0) {
            file.delete();
            throw new IOException("Sicherung konnte nicht vollständig geschrieben werden.");
        }
        return file;
    }

    public static File resolve(File directory, String name) throws IOException {
        if (name == null || !name.matches("PTP-Einstellungen-[a-zA-Z0-9_-]+\\.json"))
            throw new IOException("Ungültige Sicherungsdatei.");
        File root = directory.getCanonicalFile();
        File file = new File(root, name).getCanonicalFile();
        // The file must sit directly in the backup directory, not be empty and be no larger than
        // prepare allows.
        if (!root.equals(file.getParentFile()) || !file.isFile()
                || file.length() == 0 || file.length() > 12_000_000)
            throw new IOException("Sicherungsdatei fehlt oder ist leer.");
        return file;
    }

    public static long copy(File file, OutputStream output) throws IOException {
        if (output == null || !file.isFile() || file.length() == 0)
            throw new IOException("Keine lesbare Einstellungssicherung vorhanden.");
        // The expected size is read before copying, so a file that changes during the copy fails
        // the total check.
        long expected = file.length(), total = 0;
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
                total += read;
            }
        }
        // The output is flushed but not closed; closing it is left to the caller.
        output.flush();
        if (total != expected) throw new IOException("Sicherung wurde unvollständig übertragen.");
        return total;
    }
}
