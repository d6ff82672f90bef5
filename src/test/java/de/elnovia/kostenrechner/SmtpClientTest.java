/*
 * Sends mail with SmtpClient to one LocalSmtp started for the whole class and reads each saved
 * .eml file back. Headers, attachments and bodies are found by text search and decoded. The last
 * two tests check that a rejected login is flagged permanent and that bad addresses are refused
 * before any stage is reported.
 */
package de.elnovia.kostenrechner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** SmtpClient against the local server in stubs/, in both TLS modes. */
public class SmtpClientTest {
    static File folder;
    static LocalSmtp server;

    @BeforeClass public static void startServer() throws Exception {
        folder = Files.createTempDirectory("smtp").toFile();
        server = new LocalSmtp("office", "secret", folder, 0, 0);
    }

    @AfterClass public static void stopServer() { server.close(); }

    /**
     * Files are named by a rising counter, so the last after sorting is the newest message.
     */
    static String last() throws Exception {
        File[] mails = folder.listFiles();
        Arrays.sort(mails);
        return new String(Files.readAllBytes(mails[mails.length - 1].toPath()), StandardCharsets.US_ASCII);
    }

    /** The base64 body of the attachment with that file name. */
    static byte[] attachment(String mail, String name) {
        // Finds the attachment's filename parameter, skips to the blank line after its headers,
        // and takes the body up to the next boundary line; the MIME decoder accepts the line
        // breaks inside it.
        int start = mail.indexOf("\r\n\r\n", mail.indexOf("filename=\"" + name + "\"")) + 4;
        return Base64.getMimeDecoder().decode(mail.substring(start, mail.indexOf("\r\n--", start)));
    }

    @Test public void orderMailWithAgbArrivesInBothModes() throws Exception {
        byte[] pdf = "%PDF-1.4 order".getBytes(StandardCharsets.US_ASCII), agb = "%PDF-1.7 agb".getBytes(StandardCharsets.US_ASCII);
        // Each mode pairs with its own port: implicit TLS from the first byte, STARTTLS after
        // upgrading a plain connection.
        String[][] modes = {{"implicit", "" + server.implicitPort}, {"starttls", "" + server.starttlsPort}};
        for (String[] mode : modes) {
            new SmtpClient().send("localhost", Integer.parseInt(mode[1]), mode[0], "office", "secret", "app@firma.de", "buero@firma.de",
                "K/2026/12/18/001/A1", "uid-1", pdf, new SmtpClient.Attachment[] {new SmtpClient.Attachment("AGB Kran", agb)});
            String mail = last();
            assertTrue(mail, mail.contains("From: <app@firma.de>\r\nTo: <buero@firma.de>\r\n"));
            // The subject is sent as a base64 UTF-8 encoded word.
            String subject = Base64.getEncoder().encodeToString("Kran-Lieferschein K/2026/12/18/001/A1".getBytes(StandardCharsets.UTF_8));
            assertTrue(mail.contains("Subject: =?UTF-8?B?" + subject + "?="));
            // Slashes in K/2026/12/18/001/A1 become dashes in the file name, and AGB Kran becomes
            // AGB-Kran.pdf.
            assertArrayEquals(pdf, attachment(mail, "Kran-Lieferschein-K-2026-12-18-001-A1.pdf"));
            assertArrayEquals(agb, attachment(mail, "AGB-Kran.pdf"));
        }
    }

    @Test public void supportMailArrivesWithItsBody() throws Exception {
        new SmtpClient().sendSupport("127.0.0.1", server.implicitPort, "implicit", "office", "secret", "app@firma.de",
            "support@firma.de", "PTP Support – Problem: Drucken", "support-abcd", "Der Druck bricht ab.");
        String mail = last();
        String body = mail.substring(mail.indexOf("\r\n\r\n") + 4);
        assertEquals("Der Druck bricht ab.", new String(Base64.getMimeDecoder().decode(body.trim()), StandardCharsets.UTF_8));
    }

    @Test public void wrongPasswordFailsPermanently() throws Exception {
        try {
            new SmtpClient().send("localhost", server.starttlsPort, "starttls", "office", "wrong", "app@firma.de", "buero@firma.de",
                "2026/12/18/001/A1", "uid-2", "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
            fail();
        } catch (SmtpClient.Failure failure) {
            // A rejected login surfaces as a Failure flagged permanent.
            assertTrue(failure.permanent);
        }
    }

    @Test public void refusedAddressNeverConnects() throws Exception {
        final List<String> stages = new ArrayList<>();
        // Each is refused by email(): no dot in the domain, a space, angle brackets, two
        // addresses, and an added header line.
        for (String address : new String[] {"buero@firma", "a b@firma.de", "<x@firma.de>", "x@firma.de,y@firma.de", "x@firma.de\r\nBcc: y@firma.de"}) {
            assertEquals(address, false, SmtpClient.email(address));
            try {
                new SmtpClient(stages::add).send("localhost", server.implicitPort, "implicit", "office", "secret", "app@firma.de", address,
                    "2026/12/18/001/A1", "uid-3", "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
                fail(address);
            } catch (IllegalArgumentException expected) { }
        }
        // The stage listener heard nothing, so every refusal happened before any connection.
        assertEquals(new ArrayList<String>(), stages);
    }
}
