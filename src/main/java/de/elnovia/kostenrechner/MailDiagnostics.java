/*
 * Turns a failed mail send into a short German message for the user, picking the text from the
 * exception's type. It also says which named send phases count as resumable. describe tests the
 * most specific exception types first, so the order of its checks decides which message wins.
 */
package de.elnovia.kostenrechner;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;

public final class MailDiagnostics {
    public static String describe(Exception error) {
        if (error instanceof UnknownHostException) {
            return "SMTP-Servername kann nicht aufgelöst werden (DNS / Internetverbindung prüfen).";
        }
        if (error instanceof SocketTimeoutException) {
            return "Zeitüberschreitung beim SMTP-Versand; Verbindung oder Server prüfen.";
        }
        // SSLHandshakeException is itself an SSLException, so this one test covers every TLS
        // failure, including handshake failures.
        if (error instanceof SSLHandshakeException || error instanceof SSLException) {
            return "TLS-Verbindung fehlgeschlagen; Zertifikat, Gerätezeit und Verschlüsselung prüfen.";
        }
        // ConnectException is a subclass of SocketException, so this test must stay above the
        // SocketException check, or a refused connection would get the generic interruption
        // message.
        if (error instanceof ConnectException) {
            return "Verbindung zum SMTP-Server abgelehnt; Server und Port prüfen.";
        }
        if (error instanceof FileNotFoundException) {
            return "Die vorgemerkte PDF-Datei fehlt; Dokument erneut ausgeben.";
        }
        if (error instanceof JSONException) {
            return "Versandkonto unvollständig; SMTP-Einstellungen erneut speichern.";
        }
        if (error instanceof SocketException) {
            return "SMTP-Verbindung unterbrochen; erneuter Versuch folgt.";
        }
        // This is the fallback for every other type; it names the simple class name, for example
        // "(MessagingException)", so the cause can still be told apart.
        return "SMTP-Versand fehlgeschlagen (" + error.getClass().getSimpleName()
                + "); Verbindung und Versandkonto prüfen.";
    }

    /**
     * Returns true only for the exact phases connect, auth and envelope; null or any other phase
     * gives false.
     */
    public static boolean safeToResume(String phase) {
        return "connect".equals(phase) || "auth".equals(phase) || "envelope".equals(phase);
    }
}
