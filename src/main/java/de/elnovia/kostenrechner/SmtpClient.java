/*
 * Builds MIME mail messages and delivers them over a hand-written SMTP dialogue on a socket. The
 * static message and supportMessage methods produce the complete ASCII bytes of a mail. Each
 * public send method passes those bytes to sendBytes, which connects, optionally upgrades to TLS,
 * authenticates, sends the envelope and data, and closes the socket. The in, out and socket fields
 * hold the state of one delivery and are rebound by streams() and tls() when the connection
 * changes, so response() and command() use whichever layer was set last. An optional Progress
 * callback is told each stage name as delivery advances.
 */
package de.elnovia.kostenrechner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class SmtpClient {
    /**
     * Receives the stage names "connect", "auth", "envelope" and "data" in that order; because
     * stage may throw IOException, a callback can abort a delivery between stages.
     */
    public interface Progress { void stage(String s) throws IOException; }
    private BufferedReader in; private OutputStream out; private Socket socket; private final Progress progress;
    public SmtpClient() { progress = null; }
    public SmtpClient(Progress progress) { this.progress = progress; }
    /**
     * Without a callback this does nothing; an IOException from the callback ends sendBytes, and
     * its finally block still closes the socket.
     */
    private void stage(String s) throws IOException { if (progress != null) progress.stage(s); }

    public static final class Attachment { public final String name; public final byte[] data; public Attachment(String name, byte[] data) { this.name = name; this.data = data; } }
    /**
     * Raised when the final reply code is not among the expected ones; codes of 500 and above are
     * marked permanent, so 550 gives permanent true and 451 gives false.
     */
    public static class Failure extends IOException { public final boolean permanent; public Failure(int code) { super("SMTP-Server antwortet mit Code " + code); permanent = code >= 500; } }
    /**
     * Thrown by sendBytes when the message data was written but the final reply could not be read,
     * so acceptance by the server is unknown.
     */
    public static class Uncertain extends IOException { public Uncertain() { super("Serverannahme unklar; vor erneutem Versand prüfen"); } }

    public static boolean email(String s) { return s != null && s.length() <= 250 && s.matches("[^\\s<>,\"'@]+@[^\\s<>,\"'@]+\\.[^\\s<>,\"'@]+"); }

    /**
     * Must run again whenever tls() replaces the socket, so that later reads and writes go through
     * the new layer.
     */
    private void streams() throws IOException {
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        out = socket.getOutputStream();
    }

    /** Reads a possibly multi-line SMTP reply and checks its code against the expected ones. */
    private String response(int... expected) throws IOException {
        // A null line means the connection ended; fewer than three characters leaves no reply code
        // to read.
        String line = in.readLine(); if (line == null || line.length() < 3) throw new IOException("Keine gültige SMTP-Antwort");
        StringBuilder r = new StringBuilder(); int code, n = 0;
        // The first line's three digits set the code for the whole reply, e.g. "250-SIZE" gives
        // 250.
        try { code = Integer.parseInt(line.substring(0, 3)); } catch (Exception e) { throw new IOException("Ungültige SMTP-Antwort"); }
        for (;;) {
            // Limits a reply to 101 lines and 4096 characters per line, so a server cannot keep
            // the loop reading without end.
            if (n++ > 100 || line.length() > 4096) throw new IOException("SMTP-Antwort zu lang");
            r.append(line).append('\n');
            // A hyphen in the fourth position marks a continuation line; every following line must
            // start with the same code, or the reply counts as incomplete.
            if (line.length() >= 4 && line.charAt(3) == '-') {
                line = in.readLine(); if (line == null || !line.startsWith(String.valueOf(code))) throw new IOException("Unvollständige SMTP-Antwort");
            } else {
                // Only the final line decides; the whole text, one line per newline, is returned
                // so the EHLO step can search the listed extensions.
                for (int c : expected) if (code == c) return r.toString();
                throw new Failure(code);
            }
        }
    }

    /**
     * Flushes before reading, since the server answers only after the complete CRLF-terminated
     * line has arrived.
     */
    private String command(String c, int... expected) throws IOException {
        out.write((c + "\r\n").getBytes(StandardCharsets.US_ASCII)); out.flush(); return response(expected);
    }

    private void tls(String host, int port) throws IOException {
        // Layers TLS over the already connected socket; autoClose true makes closing the TLS
        // socket close the underlying one as well.
        SSLSocket s = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
        // HTTPS endpoint identification makes the handshake check the server certificate against
        // host.
        SSLParameters p = s.getSSLParameters(); p.setEndpointIdentificationAlgorithm("HTTPS"); s.setSSLParameters(p);
        List<String> safe = new ArrayList<>();
        // Enables only TLSv1.2 and TLSv1.3, and only those the provider supports.
        for (String x : s.getSupportedProtocols()) if (x.equals("TLSv1.2") || x.equals("TLSv1.3")) safe.add(x);
        // The socket field is replaced before the handshake, so the deadline timer closes the TLS
        // socket; streams() then rebinds in and out to it.
        s.setEnabledProtocols(safe.toArray(new String[0])); s.setSoTimeout(20_000); socket = s; s.startHandshake(); streams();
    }

    public static byte[] message(String from, String to, String order, String uid, byte[] pdf) {
        return message(from, to, order, uid, pdf, new Attachment[0]);
    }

    public static byte[] message(String from, String to, String order, String uid, byte[] pdf, Attachment[] attachments) {
        if (!email(from) || !email(to)) throw new IllegalArgumentException("E-Mail-Adresse ungültig");
        // The order prefix picks the document kind: "K/12" gives Kran-Lieferschein, "M/7" gives
        // Mietunterlage, anything else Auftrag; the kind appears in subject, text and file name.
        String kind = order.startsWith("K/") ? "Kran-Lieferschein" : order.startsWith("M/") ? "Mietunterlage" : "Auftrag";
        // mid keeps only letters, digits and hyphens of uid and serves as both Message-ID local
        // part and MIME boundary; the file name maps every other character to a hyphen, so
        // "K/17/5" becomes "K-17-5", and is cut to 100 characters.
        String mid = uid.replaceAll("[^A-Za-z0-9-]", ""), file = order.replaceAll("[^A-Za-z0-9_-]", "-"); if (file.length() > 100) file = file.substring(0, 100);
        // The Date header uses English day and month names in UTC.
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US); f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The subject becomes one UTF-8 base64 encoded-word, so umlauts in the kind or order fit
        // the ASCII header.
        String subject = "=?UTF-8?B?" + Base64.getEncoder().encodeToString((kind + " " + order).getBytes(StandardCharsets.UTF_8)) + "?=";
        // The document ends with the closing boundary line "--" + mid + "--", which the attachment
        // step below relies on.
        String doc = "From: <" + from + ">\r\nTo: <" + to + ">\r\nDate: " + f.format(new Date()) + "\r\nSubject: " + subject
                + "\r\nMessage-ID: <" + mid + "@" + from.substring(from.indexOf('@') + 1) + ">\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"" + mid + "\"\r\n\r\n--" + mid + "\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + Base64.getMimeEncoder(76, new byte[0]).encodeToString(("PDF-Kopie: " + kind + " " + order + ".\n").getBytes(StandardCharsets.UTF_8)) + "\r\n"
                + "--" + mid + "\r\nContent-Type: application/pdf\r\nContent-Disposition: attachment; filename=\"" + kind + "-" + file + ".pdf\"\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + Base64.getMimeEncoder(76, new byte[0]).encodeToString(pdf) + "\r\n--" + mid + "--\r\n";
        if (attachments != null && attachments.length > 0) {
            // To append parts, the closing boundary is cut off, each attachment part is added, and
            // the same closing line is put back afterwards.
            String end = "--" + mid + "--\r\n"; doc = doc.substring(0, doc.length() - end.length());
            for (Attachment a : attachments) {
                // Each extra attachment must have 5 to 2,000,000 bytes and start with "%PDF-"; one
                // bad attachment rejects the whole message before anything is sent.
                if (a == null || a.data == null || a.data.length < 5 || a.data.length > 2_000_000
                        || !new String(a.data, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-")) throw new IllegalArgumentException("Ungültiger AGB-Anhang");
                // A null name becomes empty, giving the file name ".pdf".
                String name = (a.name == null ? "" : a.name).replaceAll("[^A-Za-z0-9_-]", "-");
                if (name.length() > 100) name = name.substring(0, 100);
                doc += "--" + mid + "\r\nContent-Type: application/pdf\r\nContent-Disposition: attachment; filename=\"" + name + ".pdf\"\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                        + Base64.getMimeEncoder(76, new byte[0]).encodeToString(a.data) + "\r\n";
            }
            doc += end;
        }
        return doc.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Splits value into UTF-8 base64 encoded-words of at most 42 raw bytes each (56 base64
     * characters), joined by CRLF and a space so the header folds. It walks code points, so no
     * character is split across two words; a 50-byte ASCII subject gives a 42-byte and an 8-byte
     * word.
     */
    private static String encodedSubject(String value) {
        StringBuilder out = new StringBuilder(), part = new StringBuilder();
        for (int i = 0; i < value.length();) {
            int cp = value.codePointAt(i); String c = new String(Character.toChars(cp));
            // Flushes the word before adding c whenever c would push it past 42 bytes; part is
            // never empty here, since one code point is at most 4 bytes.
            if ((part.toString() + c).getBytes(StandardCharsets.UTF_8).length > 42) {
                if (out.length() > 0) out.append("\r\n ");
                out.append("=?UTF-8?B?").append(Base64.getEncoder().encodeToString(part.toString().getBytes(StandardCharsets.UTF_8))).append("?=");
                part.setLength(0);
            }
            part.append(c); i += Character.charCount(cp);
        }
        // Emits the remainder; an empty subject yields an empty string.
        if (part.length() > 0) {
            if (out.length() > 0) out.append("\r\n ");
            out.append("=?UTF-8?B?").append(Base64.getEncoder().encodeToString(part.toString().getBytes(StandardCharsets.UTF_8))).append("?=");
        }
        return out.toString();
    }

    public static byte[] supportMessage(String from, String to, String subject, String uid, String body) {
        // Subject up to 400 and body up to 15,000 characters; the result is a single-part
        // plain-text mail with a base64 body.
        if (!email(from) || !email(to) || subject == null || subject.length() > 400 || body == null || body.length() > 15_000) throw new IllegalArgumentException("Ungültige Supportmail");
        String mid = uid.replaceAll("[^A-Za-z0-9-]", "");
        String doc = "From: <" + from + ">\r\nTo: <" + to + ">\r\nDate: "
                + new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date())
                + "\r\nSubject: " + encodedSubject(subject)
                + "\r\nMessage-ID: <ptp-support-" + mid + "@" + from.substring(from.indexOf('@') + 1) + ">\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + Base64.getMimeEncoder(76, new byte[0]).encodeToString(body.getBytes(StandardCharsets.UTF_8)) + "\r\n";
        return doc.getBytes(StandardCharsets.US_ASCII);
    }

    public void send(String host, int port, String tls, String user, String pass, String from, String to, String order, String uid, byte[] pdf) throws IOException {
        sendBytes(host, port, tls, user, pass, from, to, message(from, to, order, uid, pdf));
    }

    public void send(String host, int port, String tls, String user, String pass, String from, String to, String order, String uid, byte[] pdf, Attachment[] attachments) throws IOException {
        sendBytes(host, port, tls, user, pass, from, to, message(from, to, order, uid, pdf, attachments));
    }

    /**
     * Every send method builds the bytes first, so invalid addresses or attachments throw
     * IllegalArgumentException before a connection is opened.
     */
    public void sendSupport(String host, int port, String tls, String user, String pass, String from, String to, String subject, String uid, String body) throws IOException {
        sendBytes(host, port, tls, user, pass, from, to, supportMessage(from, to, subject, uid, body));
    }

    private void sendBytes(String host, int port, String tls, String user, String pass, String from, String to, byte[] message) throws IOException {
        // Rejects incomplete account settings before any network activity; tls must be exactly
        // "starttls" or "implicit".
        if (host == null || !host.matches("[A-Za-z0-9.-]+") || port < 1 || port > 65_535 || (!tls.equals("starttls") && !tls.equals("implicit")) || user == null || user.isEmpty() || pass == null || pass.isEmpty())
            throw new IOException("Versandkonto unvollständig");
        // A daemon timer does not keep the JVM alive after the delivery.
        socket = new Socket(); Timer deadline = new Timer(true);
        // Closes the socket if the whole delivery takes longer than 90 seconds.
        deadline.schedule(new TimerTask() { public void run() { try { socket.close(); } catch (Exception ignored) {} } }, 90_000);
        try {
        // 15 seconds to connect and 20 seconds per read; the 90-second deadline bounds the whole
        // dialogue.
        stage("connect"); socket.connect(new InetSocketAddress(host, port), 15_000); socket.setSoTimeout(20_000);
        // Implicit TLS starts encryption before the greeting; STARTTLS begins in plain text.
        if (tls.equals("implicit")) tls(host, port); else streams();
        // Greets with the text after the @ of the sender address.
        response(220); String ehlo = command("EHLO " + from.substring(from.indexOf('@') + 1), 250);
        // EHLO is sent again after the upgrade, and ehlo is replaced, so the AUTH methods are read
        // from the encrypted session.
        if (tls.equals("starttls")) { if (!ehlo.toUpperCase(Locale.ROOT).contains("STARTTLS")) throw new IOException("SMTP-Server bietet kein STARTTLS an"); command("STARTTLS", 220); tls(host, port); ehlo = command("EHLO " + from.substring(from.indexOf('@') + 1), 250); }
        stage("auth"); ehlo = ehlo.toUpperCase(Locale.ROOT);
        // PLAIN is preferred and sends NUL, user, NUL, password as one base64 line; LOGIN sends
        // user and password separately, each answered with 334, until 235 confirms. Both are found
        // by a substring search in the uppercased EHLO text.
        if (ehlo.contains("PLAIN")) command("AUTH PLAIN " + Base64.getEncoder().encodeToString(("\0" + user + "\0" + pass).getBytes(StandardCharsets.UTF_8)), 235);
        else if (ehlo.contains("LOGIN")) { command("AUTH LOGIN", 334); command(Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)), 334); command(Base64.getEncoder().encodeToString(pass.getBytes(StandardCharsets.UTF_8)), 235); }
        else throw new IOException("SMTP-Server bietet keine unterstützte Passwortanmeldung an");
        if (!email(from) || !email(to)) throw new IOException("Absender oder Empfänger ungültig");
        stage("envelope");
        // RCPT accepts 251 as well as 250; after 354 the prebuilt message bytes are written
        // unchanged.
        command("MAIL FROM:<" + from + ">", 250); command("RCPT TO:<" + to + ">", 250, 251); command("DATA", 354); stage("data"); out.write(message);
        // A rejection by the server stays a Failure; any other I/O error here becomes Uncertain,
        // because the mail may already be accepted.
        try { out.write(".\r\n".getBytes(StandardCharsets.US_ASCII)); out.flush(); response(250); }
        catch (Failure f) { throw f; } catch (IOException after) { throw new Uncertain(); }
        // Errors on QUIT are ignored, since the mail was already accepted with 250.
        try { command("QUIT", 221); } catch (IOException ignored) {}
        } finally { deadline.cancel(); try { socket.close(); } catch (Exception ignored) {} }
    }
}
