/*
 * The mail queue behind the bridge and MailJobService. The account and the queue live in the
 * private "mail" preferences, PDF copies of office mails in files/mail. Each entry records its
 * kind, number, subject, recipient, state (pending, sending, sent, failed, uncertain), last send
 * phase, attempts, last error text and the time of its last change. Queue reads and writes lock the
 * class; the network is used only outside that lock, and the RUN lock lets one process send at a
 * time, so resume can tell entries left in "sending" by a killed process from ones being sent now.
 */
package de.elnovia.kostenrechner;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder for the mail queue. Every method takes a Context and works through the "mail"
 * preferences, so the bridge and the job service share one queue. Methods marked synchronized lock
 * the class for short preference reads and writes, while RUN is a separate lock held across a
 * whole send run.
 */
public final class MailStore {
    /** One job id, so scheduling again replaces a job that is still waiting. */
    private static final int JOB_ID = 4100;
    /** Support requests go to the app maker's support mailbox through the user's own account. */
    private static final String SUPPORT_ADDRESS = "support@elnovia.de";
    /**
     * Held by process for a whole run, including the SMTP exchanges. resume only tries it, so it
     * never waits behind a send. retry and retryUncertain block on it through process.
     */
    private static final ReentrantLock RUN = new ReentrantLock();

    private MailStore() {}

    /**
     * Holds three keys: "queue" (a JSON array of entries), "account" (host, port, tls, user and
     * from as JSON) and "password". The password is kept outside the account object, so settings
     * can report whether one exists without returning it.
     */
    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("mail", Context.MODE_PRIVATE);
    }

    /**
     * Only resolves files/mail/<id>.pdf, creating the folder if needed. It does not create the
     * file itself, and throws when the folder can neither be found nor made.
     */
    private static File copy(Context context, String id) throws IOException {
        File directory = new File(context.getFilesDir(), "mail");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Mail-Speicher nicht verfügbar.");
        return new File(directory, id + ".pdf");
    }

    /**
     * Parses a new array on every call, so callers edit a private copy and must write the whole
     * array back for a change to last.
     */
    private static synchronized JSONArray queue(Context context) throws JSONException {
        return new JSONArray(store(context).getString("queue", "[]"));
    }

    private static synchronized boolean add(Context context, JSONObject entry) throws JSONException {
        JSONArray queue = queue(context);
        // A support request sent twice by the page keeps its first entry.
        for (int index = 0; index < queue.length(); index++)
            if (queue.getJSONObject(index).getString("id").equals(entry.getString("id"))) return true;
        // commit writes synchronously and returns whether the write succeeded, so a failed write
        // makes the enqueue call return false instead of scheduling.
        return store(context).edit().putString("queue", queue.put(entry).toString()).commit();
    }

    /** Puts the given fields into the entry with that id and stamps the time of the change. */
    private static synchronized void update(Context context, String id, Object... fields) throws JSONException {
        // fields are name/value pairs, read two at a time, so their count must be even. For
        // example, update(context, id, "state", "sent", "error", NULL) sets state, then error,
        // then time. An unknown id changes nothing, but the queue is still written back.
        JSONArray queue = queue(context);
        for (int index = 0; index < queue.length(); index++) {
            JSONObject entry = queue.getJSONObject(index);
            if (!entry.getString("id").equals(id)) continue;
            for (int field = 0; field < fields.length; field += 2) entry.put((String) fields[field], fields[field + 1]);
            entry.put("time", System.currentTimeMillis());
        }
        store(context).edit().putString("queue", queue.toString()).commit();
    }

    /** Moves every entry in one state to another, with the phase check that resume needs. */
    private static synchronized boolean move(Context context, String from, boolean resume) throws JSONException {
        // With resume true, an entry whose last phase MailDiagnostics calls unsafe to repeat
        // becomes "uncertain" instead of "pending". retry and retryUncertain pass false, so every
        // matching entry goes back to pending.
        JSONArray queue = queue(context);
        boolean pending = false;
        for (int index = 0; index < queue.length(); index++) {
            JSONObject entry = queue.getJSONObject(index);
            if (entry.getString("state").equals(from)) {
                boolean again = !resume || MailDiagnostics.safeToResume(entry.optString("phase", null));
                entry.put("state", again ? "pending" : "uncertain").put("time", System.currentTimeMillis());
            }
            // Checked after any move, so entries that were already pending also count. resume uses
            // the result to decide whether a job is worth scheduling.
            pending |= entry.getString("state").equals("pending");
        }
        store(context).edit().putString("queue", queue.toString()).commit();
        return pending;
    }

    /**
     * New entries start pending, with no phase, zero attempts and no error. A missing recipient is
     * stored as JSON null, so every entry carries the same keys.
     */
    private static JSONObject entry(String id, String kind, String number, String subject, String recipient) throws JSONException {
        return new JSONObject().put("id", id).put("kind", kind).put("number", number).put("subject", subject)
            .put("recipient", recipient == null ? JSONObject.NULL : recipient).put("state", "pending")
            .put("phase", JSONObject.NULL).put("attempts", 0).put("error", JSONObject.NULL)
            .put("time", System.currentTimeMillis());
    }

    /**
     * Splits the queue by kind: support entries go to one list and every other kind to the other.
     * Entries are copied whole, state and error text included. Any parse failure yields "[]".
     */
    private static String list(Context context, boolean support) {
        try {
            JSONArray queue = queue(context), result = new JSONArray();
            for (int index = 0; index < queue.length(); index++)
                if (queue.getJSONObject(index).getString("kind").equals("support") == support) result.put(queue.get(index));
            return result.toString();
        } catch (JSONException error) { return "[]"; }
    }

    public static String status(Context context) { return list(context, false); }

    public static String supportStatus(Context context) { return list(context, true); }

    /**
     * Called after each successful enqueue and by resume. The job requires only that some network
     * is connected; MailJobService does the sending.
     */
    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, MailJobService.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    /**
     * Entries left in "sending" belong to a process that was killed, unless a process of this one is
     * sending now; they go back to pending only when their phase is safe to repeat.
     */
    public static void resume(Context context) {
        // A process that holds the lock is sending now and goes through the whole queue itself.
        if (!RUN.tryLock()) return;
        try {
            // Schedules only when at least one entry is pending after the move. A JSON failure
            // schedules nothing, and the lock is released either way.
            if (move(context, "sending", true)) schedule(context);
        } catch (JSONException ignored) {
        } finally { RUN.unlock(); }
    }

    public static synchronized String settings(Context context) {
        try {
            // Returns the stored account with a passwordStored flag added. The password itself is
            // never included, and an unreadable account gives "{}".
            JSONObject account = new JSONObject(store(context).getString("account", "{}"));
            return account.put("passwordStored", store(context).getString("password", null) != null).toString();
        } catch (JSONException error) { return "{}"; }
    }

    /** Checks each field as SmtpClient does before storing; a blank password keeps the stored one. */
    public static synchronized boolean saveSettings(Context context, String json) {
        try {
            JSONObject input = new JSONObject(json);
            // host and from are trimmed, but user is taken as given. A missing key or a
            // non-numeric port throws and ends in the catch, which returns false.
            String host = input.getString("host").trim(), tls = input.getString("tls"), user = input.getString("user");
            String from = input.getString("from").trim(), password = input.optString("password", "");
            int port = input.getInt("port");
            // When no password is stored either, the fallback is "", which the check below
            // rejects.
            if (password.trim().isEmpty()) password = store(context).getString("password", "");
            // Examples: port 0 or 65536 fails, tls "ssl" fails, and a host containing a space or
            // an underscore fails the pattern.
            if (!host.matches("[A-Za-z0-9.-]+") || port < 1 || port > 65_535 || !(tls.equals("starttls") || tls.equals("implicit"))
                || user.isEmpty() || password.isEmpty() || !SmtpClient.email(from)) return false;
            JSONObject account = new JSONObject().put("host", host).put("port", port).put("tls", tls).put("user", user).put("from", from);
            // Account and password go into one commit, so they change together or not at all.
            return store(context).edit().putString("account", account.toString()).putString("password", password).commit();
        } catch (Exception error) { return false; }
    }

    public static boolean enqueue(Context context, String orderId, String subject, String textBody, String pdfBase64) {
        // Invoice office copy. At send time its recipient comes from the top-level mail section of
        // the config.
        return office(context, "invoice", orderId, subject, pdfBase64);
    }

    public static boolean enqueueCrane(Context context, String orderId, String subject, String textBody, String pdfBase64) {
        // Crane office copy; its recipient comes from the config's crane section.
        return office(context, "crane", orderId, subject, pdfBase64);
    }

    public static boolean enqueueRental(Context context, String orderId, String subject, String textBody, String pdfBase64) {
        // Rental office copy; its recipient comes from the config's rental section.
        return office(context, "rental", orderId, subject, pdfBase64);
    }

    /** Office copies keep their own PDF copy; the recipient is read from the config when sent. */
    private static boolean office(Context context, String kind, String number, String subject, String pdfBase64) {
        try {
            // Refuses a blank number or a missing PDF. Invalid Base64 throws inside decode and is
            // caught, giving false.
            if (number == null || number.trim().isEmpty() || pdfBase64 == null) return false;
            byte[] pdf = Base64.decode(pdfBase64, Base64.DEFAULT);
            // The first five bytes must be the PDF header. For example, "Kein PDF" fails this
            // check.
            if (pdf.length < 5 || !new String(pdf, 0, 5, "US-ASCII").equals("%PDF-")) return false;
            String id = UUID.randomUUID().toString();
            // The copy is written before the entry is added, so an entry never becomes visible
            // without its file.
            try (FileOutputStream output = new FileOutputStream(copy(context, id))) { output.write(pdf); }
            if (!add(context, entry(id, kind, number, subject, null))) return false;
            schedule(context);
            return true;
        } catch (Exception error) { return false; }
    }

    public static boolean enqueueCustomer(Context context, String orderId, String recipient, String subject, String body, String filename) {
        return customer(context, orderId, recipient, subject, filename, null, null);
    }

    public static boolean enqueueCustomerWithAgb(Context context, String orderId, String recipient, String subject, String body,
            String filename, String agbId, String agbName) {
        // Fails early when the legal PDF cannot be resolved, so no entry is queued that could not
        // attach it.
        try { LegalPdfFiles.file(context, agbId); } catch (Exception error) { return false; }
        return customer(context, orderId, recipient, subject, filename, agbId, agbName);
    }

    /** The customer gets the newest file that outputPdf wrote for the page's file name. */
    private static boolean customer(Context context, String number, String recipient, String subject, String filename,
            String agbId, String agbName) {
        try {
            if (number == null || number.trim().isEmpty() || !SmtpClient.email(recipient)) return false;
            // Every character outside letters, digits, "_" and "-" becomes "-". For example,
            // "Auftrag 12/3" becomes "Auftrag-12-3"; a null name becomes "Auftrag". The result is
            // capped at 100 characters.
            String safe = filename == null ? "Auftrag" : filename.replaceAll("[^a-zA-Z0-9_-]", "-");
            if (safe.length() > 100) safe = safe.substring(0, 100);
            File[] exports = new File(context.getFilesDir(), "exports").listFiles();
            String newest = null;
            long latest = -1;
            // listFiles returns null when the exports folder is missing; that case is handled as
            // an empty folder and ends in false.
            for (File file : exports == null ? new File[0] : exports) {
                String name = file.getName();
                // The part after "<safe>-" must be only digits followed by ".pdf". For
                // "Auftrag-12-3", the file "Auftrag-12-3-1800.pdf" matches, but
                // "Auftrag-12-3-4-1.pdf" does not, because "4-1.pdf" contains a hyphen.
                if (!name.startsWith(safe + "-") || !name.substring(safe.length() + 1).matches("[0-9]+\\.pdf")) continue;
                // Of -1700 and -1800, the 1800 file wins. A digit run too long for a long throws
                // here, and the whole call returns false.
                long millis = Long.parseLong(name.substring(safe.length() + 1, name.length() - 4));
                if (millis > latest) { latest = millis; newest = name; }
            }
            if (newest == null) return false;
            // Only the file name is stored; the bytes are read from exports at send time, so the
            // file must still exist then.
            JSONObject entry = entry(UUID.randomUUID().toString(), "customer", number, subject, recipient).put("file", newest);
            if (agbId != null) entry.put("agbId", agbId).put("agbName", agbName);
            if (!add(context, entry)) return false;
            schedule(context);
            return true;
        } catch (Exception error) { return false; }
    }

    public static boolean enqueueSupport(Context context, String payloadJson) {
        try {
            // An unset device id is passed on as "".
            String device = context.getSharedPreferences("device", Context.MODE_PRIVATE).getString("id", "");
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            JSONObject message = SupportMessages.build(payloadJson, device, version);
            // The id comes from SupportMessages, so add's duplicate check can recognise a repeated
            // request.
            JSONObject entry = entry(message.getString("id"), "support", message.getString("number"),
                message.getString("subject"), SUPPORT_ADDRESS).put("body", message.getString("body"));
            if (!add(context, entry)) return false;
            schedule(context);
            return true;
        } catch (Exception error) { return false; }
    }

    public static void retry(Context context) {
        // Failed entries return to pending without a phase check. process then runs on the calling
        // thread and waits for RUN if a send is under way. A failed move is ignored and process
        // still runs.
        try { move(context, "failed", false); } catch (JSONException ignored) {}
        process(context);
    }

    public static void retryUncertain(Context context) {
        // Same as retry, but for entries that were marked uncertain.
        try { move(context, "uncertain", false); } catch (JSONException ignored) {}
        process(context);
    }

    private static boolean auto(JSONObject section) {
        // True only when section.mail.auto is true. A missing section or mail object gives false.
        return section != null && section.optJSONObject("mail") != null && section.optJSONObject("mail").optBoolean("auto");
    }

    /** Sends what may be sent now and returns whether the job should run again later. */
    public static boolean process(Context context) {
        RUN.lock();
        try {
            JSONObject config;
            // If the "ptp" config cannot be parsed, an empty object is used, so all three auto
            // flags are false.
            try { config = new JSONObject(context.getSharedPreferences("ptp", Context.MODE_PRIVATE).getString("config", "{}")); }
            catch (JSONException error) { config = new JSONObject(); }
            // The invoice flag comes from the top level of the config; the crane and rental flags
            // come from their own subsections.
            boolean invoice = auto(config), crane = auto(config.optJSONObject("crane")), rental = auto(config.optJSONObject("rental"));
            // The queue is read once. send writes through update, so these snapshot objects go
            // stale, but each index is visited only once. Entries added during the run are not
            // seen; their enqueue schedules the job anyway.
            JSONArray queue = queue(context);
            boolean again = false;
            for (int index = 0; index < queue.length(); index++) {
                JSONObject entry = queue.getJSONObject(index);
                // Entries that MailRouting does not enable for their kind stay pending and
                // unchanged.
                if (entry.getString("state").equals("pending") && MailRouting.enabled(entry.getString("kind"), invoice, crane, rental))
                    again |= send(context, entry, config);
            }
            return again;
        } catch (JSONException error) {
            // A JSON failure ends the run without asking for another one.
            return false;
        } finally { RUN.unlock(); }
    }

    private static byte[] read(File file) throws IOException {
        // Reads the whole file into memory in 8 KiB chunks.
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }

    private static boolean send(final Context context, JSONObject entry, JSONObject config) throws JSONException {
        final String id = entry.getString("id"), kind = entry.getString("kind");
        String host, tls, user, from, password;
        int port;
        try {
            // The account is read again for each entry, so settings saved during a run apply to
            // the entries after the save.
            JSONObject account = new JSONObject(store(context).getString("account", "{}"));
            password = store(context).getString("password", null);
            // A missing password takes the same path as a missing account field.
            if (password == null) throw new JSONException("Passwort fehlt");
            host = account.getString("host"); port = account.getInt("port"); tls = account.getString("tls");
            user = account.getString("user"); from = account.getString("from");
        } catch (JSONException error) {
            // Without a complete account the entry waits; saveSmtp schedules the job again.
            update(context, id, "error", MailDiagnostics.describe(error));
            // The entry keeps its state, and returning false means it alone does not ask the job
            // to run again.
            return false;
        }
        // A one-element array lets the anonymous Progress record the last stage where the catch
        // block can read it.
        final String[] phase = { null };
        try {
            String to = entry.optString("recipient", "");
            // Office kinds ignore the stored recipient. The invoice kind reads the top-level
            // mail.recipient, while crane and rental read their own sections. A missing value
            // gives "".
            if (kind.equals("invoice") || kind.equals("crane") || kind.equals("rental")) {
                JSONObject section = kind.equals("invoice") ? config : config.optJSONObject(kind);
                JSONObject mail = section == null ? null : section.optJSONObject("mail");
                to = mail == null ? "" : mail.optString("recipient", "").trim();
            }
            // The state, a cleared phase, the recipient and attempts + 1 are saved before any
            // network use. A killed process therefore leaves a "sending" entry whose phase resume
            // can judge.
            update(context, id, "state", "sending", "phase", JSONObject.NULL, "recipient", to, "attempts", entry.optInt("attempts") + 1);
            SmtpClient client = new SmtpClient(new SmtpClient.Progress() {
                @Override public void stage(String name) throws IOException {
                    phase[0] = name;
                    // Each stage is saved at once. If that write fails, the IOException ends the
                    // send and the error goes to the catch below.
                    try { update(context, id, "phase", name); } catch (JSONException error) { throw new IOException(error); }
                }
            });
            String number = entry.getString("number");
            if (kind.equals("support")) {
                client.sendSupport(host, port, tls, user, password, from, to, entry.getString("subject"), id, entry.getString("body"));
            } else if (kind.equals("customer")) {
                // Customer mails attach the newest export chosen at enqueue time, plus the legal
                // PDF, named by agbName or "AGB", when agbId was set.
                byte[] pdf = read(new File(new File(context.getFilesDir(), "exports"), entry.getString("file")));
                SmtpClient.Attachment[] attachments = entry.has("agbId")
                    ? new SmtpClient.Attachment[] { new SmtpClient.Attachment(entry.optString("agbName", "AGB"), LegalPdfFiles.bytes(context, entry.getString("agbId"))) }
                    : new SmtpClient.Attachment[0];
                client.send(host, port, tls, user, password, from, to, number, id, pdf, attachments);
            } else {
                // Office kinds send their own copy from files/mail.
                client.send(host, port, tls, user, password, from, to, number, id, read(copy(context, id)));
            }
            // The entry is marked sent before the copy is deleted, and the delete result is
            // ignored. Kinds without a copy simply have no file to remove.
            update(context, id, "state", "sent", "error", JSONObject.NULL);
            copy(context, id).delete();
            return false;
        } catch (Exception error) {
            // A permanent refusal fails; once the message data went out, a second send could
            // duplicate it; before that, a resumable phase waits for the job's next run.
            String state = error instanceof SmtpClient.Failure && ((SmtpClient.Failure) error).permanent ? "failed"
                : error instanceof SmtpClient.Uncertain || "data".equals(phase[0]) ? "uncertain"
                : MailDiagnostics.safeToResume(phase[0]) ? "pending" : "failed";
            // Only a pending outcome returns true and so asks for another run. For example, a
            // permanent Failure stays failed even in the data phase, and any other error raised
            // during the data phase becomes uncertain.
            update(context, id, "state", state, "error", MailDiagnostics.describe(error));
            return state.equals("pending");
        }
    }
}
