/*
 * Drives the mail queue, the SMTP account and MailJobService through the bridge of a launched
 * activity, with a LocalSmtp server saving each mail into a temporary folder. Each test starts
 * unlocked, with an account on the server's implicit TLS port and a config that routes every
 * office copy. app.job() runs the pending job once and reports whether it asked for a retry.
 * Results are read back from the saved .eml files and from the JSON that mailStatus and
 * supportStatus return.
 */
package de.elnovia.kostenrechner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mail account, the queue and MailJobService against the local SMTP server. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
    /**
     * A base64 body whose bytes start with a PDF header; queueMail accepts it, while a two-byte
     * payload is refused further down.
     */
    static final String PDF = Base64.encodeToString("%PDF-1.4 Auftrag".getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP);
    /**
     * The %s sets only the office copy's auto flag; crane and rental copies always route, each to
     * its own recipient.
     */
    static final String CONFIG = "{\"mail\":{\"auto\":%s,\"recipient\":\"buero@firma.de\"},"
        + "\"crane\":{\"mail\":{\"auto\":true,\"recipient\":\"kran@firma.de\"}},\"rental\":{\"mail\":{\"auto\":true,\"recipient\":\"miete@firma.de\"}}}";
    final PageConsole app = new PageConsole();
    File box;
    LocalSmtp server;

    @Before public void setUp() throws Exception {
        box = Files.createTempDirectory("mailbox").toFile();
        server = new LocalSmtp("office", "secret", box, 0, 0);
        app.start();
        // A locked bridge refuses account and queue calls, as the last test shows, so this has to
        // come before saveSmtp.
        app.call("unlockSettings", "1234");
        assertEquals(true, account(server.implicitPort, "secret"));
        assertEquals(true, app.call("write", "config", String.format(CONFIG, true)));
    }

    @After public void tearDown() { server.close(); }

    /**
     * Saves an account that differs only in port and password, returning the bridge's answer: true
     * when accepted, false when refused.
     */
    Object account(int port, String password) throws Exception {
        return app.call("saveSmtp", new JSONObject().put("host", "localhost").put("port", port).put("tls", "implicit")
            .put("user", "office").put("password", password).put("from", "app@firma.de").toString());
    }

    List<String> mails() throws Exception {
        List<String> mails = new ArrayList<>();
        String[] names = box.list();
        // LocalSmtp numbers its files 0001.eml, 0002.eml and so on, so sorting the names gives
        // arrival order.
        Arrays.sort(names);
        for (String name : names) mails.add(new String(Files.readAllBytes(new File(box, name).toPath()), StandardCharsets.US_ASCII));
        return mails;
    }

    /**
     * Parses the JSON array that a status method such as mailStatus or supportStatus returns and
     * takes the entry at that position.
     */
    JSONObject entry(String status, int index) throws Exception { return new JSONArray((String) app.call(status)).getJSONObject(index); }

    @Test public void accountIsCheckedAndKeepsItsPassword() throws Exception {
        JSONObject settings = new JSONObject((String) app.call("smtpSettings"));
        assertEquals("localhost", settings.getString("host"));
        assertFalse(settings.has("password"));
        assertTrue(settings.getBoolean("passwordStored"));
        // A blank password keeps the stored one: the server accepts only secret, yet the mail
        // below is sent.
        assertEquals(true, account(server.implicitPort, " "));
        assertEquals(true, app.call("queueMail", "2026/12/18/001/A1", "Auftrag", "Text", PDF));
        // false means the job finished without asking to be retried; null would mean no job was
        // scheduled.
        assertEquals(false, app.job());
        assertEquals("sent", entry("mailStatus", 0).getString("state"));
        // Refused in turn: a host with a space, tls none, port 0, a sender without @, and text
        // that is not JSON.
        for (String bad : new String[] {"{\"host\":\"mail server\",\"port\":25,\"tls\":\"starttls\",\"user\":\"u\",\"password\":\"p\",\"from\":\"a@b.de\"}",
                "{\"host\":\"h\",\"port\":25,\"tls\":\"none\",\"user\":\"u\",\"password\":\"p\",\"from\":\"a@b.de\"}",
                "{\"host\":\"h\",\"port\":0,\"tls\":\"implicit\",\"user\":\"u\",\"password\":\"p\",\"from\":\"a@b.de\"}",
                "{\"host\":\"h\",\"port\":25,\"tls\":\"implicit\",\"user\":\"u\",\"password\":\"p\",\"from\":\"a b.de\"}", "kein JSON"})
            assertEquals(bad, false, app.call("saveSmtp", bad));
    }

    @Test public void officeCopiesGoToTheirConfiguredRecipients() throws Exception {
        assertEquals(true, app.call("queueMail", "2026/12/18/001/A1", "Auftrag", "Text", PDF));
        assertEquals(true, app.call("queueCraneMail", "K/2026/12/18/002/A1", "Kran", "Text", PDF));
        assertEquals(true, app.call("queueRentalMail", "M/2026/12/18/003/A1", "Miete", "Text", PDF));
        assertEquals(false, app.call("queueMail", "2026/12/18/004/A1", "Auftrag", "Text", Base64.encodeToString(new byte[] {1, 2}, 0)));
        assertEquals(false, app.job());
        List<String> mails = mails();
        assertEquals(3, mails.size());
        String[] recipients = {"To: <buero@firma.de>", "To: <kran@firma.de>", "To: <miete@firma.de>"};
        // Files and status entries both follow queue order, so index 0 is the office copy, 1 the
        // crane copy and 2 the rental copy.
        for (int index = 0; index < 3; index++) {
            assertTrue(mails.get(index), mails.get(index).contains(recipients[index]));
            assertEquals("sent", entry("mailStatus", index).getString("state"));
        }
        assertEquals(0, new File(app.activity().getFilesDir(), "mail").list().length);
    }

    @Test public void routingSwitchedOffKeepsTheOfficeCopyWaiting() throws Exception {
        app.call("write", "config", String.format(CONFIG, false));
        app.call("queueMail", "2026/12/18/001/A1", "Auftrag", "Text", PDF);
        // The job ends without a retry yet leaves the office copy pending and unsent.
        assertEquals(false, app.job());
        assertEquals("pending", entry("mailStatus", 0).getString("state"));
        assertEquals(0, mails().size());
        app.call("write", "config", String.format(CONFIG, true));
        // job() returns false rather than null, so writing the config left a job scheduled, and
        // this run sends the waiting copy.
        assertEquals(false, app.job());
        assertEquals(1, mails().size());
    }

    @Test public void customerMailCarriesTheExportAndTheAgb() throws Exception {
        byte[] agb = app.activity().getAssets().open("legal/tow.pdf").readAllBytes();
        assertEquals(true, app.call("outputPdf", PDF, "Auftrag 7", true));
        // Refused because no export named Auftrag 8 was written.
        assertEquals(false, app.call("queueCustomerMail", "2026/12/18/007/A1", "kunde@firma.de", "Ihr Auftrag", "Text", "Auftrag 8"));
        assertEquals(true, app.call("queueCustomerMailWithAgb", "2026/12/18/007/A1", "kunde@firma.de", "Ihr Auftrag", "Text",
            "Auftrag 7", LegalPdfTest.TOW, "AGB Abschleppen"));
        assertEquals(false, app.job());
        String mail = mails().get(0);
        assertTrue(mail.contains("To: <kunde@firma.de>"));
        // The attachment name is the number with slashes turned into dashes: 2026/12/18/007/A1
        // gives Auftrag-2026-12-18-007-A1.pdf, and AGB Abschleppen gives AGB-Abschleppen.pdf.
        assertEquals(PDF, Base64.encodeToString(SmtpClientTest.attachment(mail, "Auftrag-2026-12-18-007-A1.pdf"), Base64.NO_WRAP));
        assertEquals(LegalPdfTest.encode(agb), LegalPdfTest.encode(SmtpClientTest.attachment(mail, "AGB-Abschleppen.pdf")));
    }

    @Test public void vanishedExportFailsWithItsReason() throws Exception {
        app.call("outputPdf", PDF, "Auftrag 7", true);
        assertEquals(true, app.call("queueCustomerMail", "2026/12/18/007/A1", "kunde@firma.de", "Ihr Auftrag", "Text", "Auftrag 7"));
        // Deleting the exports after queueing leaves the entry pointing at a missing file, so the
        // send fails without a retry and records that exception's description.
        for (File export : new File(app.activity().getFilesDir(), "exports").listFiles()) assertTrue(export.delete());
        assertEquals(false, app.job());
        assertEquals("failed", entry("mailStatus", 0).getString("state"));
        assertEquals(MailDiagnostics.describe(new FileNotFoundException()), entry("mailStatus", 0).getString("error"));
    }

    @Test public void failuresWaitFailOrTurnUncertainAndAreRetried() throws Exception {
        int closed;
        // Binding and then closing a socket yields a port on which nothing listens, so the connect
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
        account(closed, "secret");
        app.call("queueMail", "2026/12/18/001/A1", "Auftrag", "Text", PDF);
        // A refused connection only waits: the job asks for a retry and the entry stays pending,
        // with connect as its phase.
        assertEquals(true, app.job());
        JSONObject waiting = entry("mailStatus", 0);
        assertEquals("pending", waiting.getString("state"));
        assertEquals("connect", waiting.getString("phase"));
        assertEquals(MailDiagnostics.describe(new ConnectException()), waiting.getString("error"));
        account(server.implicitPort, "wrong");
        // A wrong password fails the entry, and the job asks for no retry.
        assertEquals(false, app.job());
        assertEquals("failed", entry("mailStatus", 0).getString("state"));
        account(server.implicitPort, "secret");
        // The server keeps the message but drops the connection before it answers, so the app
        // cannot tell whether it arrived.
        server.dropAfterData = true;
        app.call("retryMail");
        assertEquals("uncertain", entry("mailStatus", 0).getString("state"));
        server.dropAfterData = false;
        app.call("retryUncertainMail");
        assertEquals("sent", entry("mailStatus", 0).getString("state"));
        // Four attempts: refused connect, rejected login, dropped reply and the final send; the
        // dropped one was saved too, hence two mails.
        assertEquals(4, entry("mailStatus", 0).getInt("attempts"));
        assertEquals(2, mails().size());
    }

    @Test public void resumeSortsEntriesThatAKilledProcessLeftSending() throws Exception {
        JobScheduler scheduler = (JobScheduler) app.activity().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Clearing the jobs first lets the count below show only what the recreated activity
        // schedules.
        scheduler.cancelAll();
        JSONArray queue = new JSONArray();
        for (String phase : new String[] {"envelope", "data"})
            queue.put(new JSONObject().put("id", phase).put("kind", "invoice").put("number", "1").put("state", "sending").put("phase", phase));
        // Two entries stuck in sending, as a process killed mid-send would leave them, written
        // straight into the mail preferences before the activity is recreated.
        app.activity().getSharedPreferences("mail", Context.MODE_PRIVATE).edit().putString("queue", queue.toString()).commit();
        app.recreate();
        app.call("unlockSettings", "1234");
        // An entry stopped in the envelope phase goes back to pending, one stopped in data turns
        // uncertain, and a single job is scheduled for them.
        assertEquals("pending", entry("mailStatus", 0).getString("state"));
        assertEquals("uncertain", entry("mailStatus", 1).getString("state"));
        assertEquals(1, scheduler.getAllPendingJobs().size());
    }

    @Test public void supportRequestIsQueuedOnceAndSent() throws Exception {
        app.call("saveDeviceId", "A1");
        String payload = "{\"id\":\"support-abcd1234\",\"category\":\"problem\",\"subject\":\"Druck\",\"message\":\"Der Druck bricht ab.\"}";
        assertEquals(true, app.call("queueSupport", payload));
        // Queueing the same id twice keeps one entry, and support requests stay out of mailStatus.
        assertEquals(true, app.call("queueSupport", payload));
        assertEquals(1, new JSONArray((String) app.call("supportStatus")).length());
        assertEquals("[]", app.call("mailStatus"));
        assertEquals(false, app.job());
        String mail = mails().get(0);
        // The body after the first blank line is base64 UTF-8 text, with the app version and the
        // device id from saveDeviceId ahead of the message.
        String body = new String(Base64.decode(mail.substring(mail.indexOf("\r\n\r\n") + 4), Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("App-Version: 1.0\nGerätekennung: A1\n\nDer Druck bricht ab."));
        assertEquals("sent", entry("supportStatus", 0).getString("state"));
    }

    @Test public void lockedBridgeHidesTheAccountAndTheQueue() throws Exception {
        app.call("queueMail", "2026/12/18/001/A1", "Auftrag", "Text", PDF);
        app.call("lockSettings");
        // While locked, the account reads as an empty object, saving is refused and the queued
        // mail is not listed.
        assertEquals("{}", app.call("smtpSettings"));
        assertEquals(false, account(server.implicitPort, "secret"));
        assertEquals("[]", app.call("mailStatus"));
    }
}
