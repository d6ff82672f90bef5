/*
 * Local stand-in for the company's mail server, which is not here: SubEthaSMTP on 127.0.0.1 with
 * AUTH PLAIN and LOGIN for the one user it is given, implicit TLS on one port and STARTTLS on
 * another, with the long-lived certificate for localhost and 127.0.0.1 in stubs/localhost.p12 (the
 * store that the build also names as the JVM's trust store). Every accepted message is saved into
 * the folder as .eml and its envelope printed. Tests start it in-process; main starts it alone.
 */
package de.elnovia.kostenrechner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.MessageHandlerFactory;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.auth.UsernamePasswordValidator;
import org.subethamail.smtp.server.SMTPServer;

public final class LocalSmtp implements AutoCloseable {
    public final int implicitPort, starttlsPort;
    /** Set by a test: the server keeps the next messages but drops the connection before it answers. */
    public volatile boolean dropAfterData;
    private final SMTPServer implicit, starttls;
    private final AtomicInteger count = new AtomicInteger();

    /** Ports of 0 take free ones; implicitPort and starttlsPort say which. */
    public LocalSmtp(final String user, final String password, final File folder, int implicitPort, int starttlsPort) throws Exception {
        folder.mkdirs();
        char[] secret = System.getProperty("javax.net.ssl.trustStorePassword", "localhost").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/localhost.p12"))) {
            store.load(input, secret);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, secret);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        UsernamePasswordValidator validator = new UsernamePasswordValidator() {
            @Override public void login(String name, String pass, MessageContext context) throws LoginFailedException {
                if (!user.equals(name) || !password.equals(pass)) throw new LoginFailedException("Anmeldung abgelehnt");
            }
        };
        MessageHandlerFactory handlers = new MessageHandlerFactory() {
            @Override public MessageHandler create(MessageContext context) { return new Saver(folder); }
        };
        implicit = SMTPServer.port(implicitPort).bindAddress(InetAddress.getLoopbackAddress()).hostName("localhost")
            .requireAuth().authenticationHandlerFactory(new EasyAuthenticationHandlerFactory(validator))
            .messageHandlerFactory(handlers).serverSocketFactory(tls).build();
        starttls = SMTPServer.port(starttlsPort).bindAddress(InetAddress.getLoopbackAddress()).hostName("localhost")
            .requireAuth().authenticationHandlerFactory(new EasyAuthenticationHandlerFactory(validator))
            .messageHandlerFactory(handlers).enableTLS().requireTLS().startTlsSocketFactory(tls).build();
        implicit.start();
        starttls.start();
        this.implicitPort = implicit.getPortAllocated();
        this.starttlsPort = starttls.getPortAllocated();
    }

    /** Collects one message's envelope and saves its data. */
    private final class Saver implements MessageHandler {
        private final File folder;
        private String from;
        private final List<String> recipients = new ArrayList<>();

        Saver(File folder) { this.folder = folder; }

        @Override public void from(String address) { from = address; }
        @Override public void recipient(String address) { recipients.add(address); }
        @Override public String data(InputStream data) throws IOException {
            File file = new File(folder, String.format("%04d.eml", count.incrementAndGet()));
            Files.copy(data, file.toPath());
            System.out.println("smtp: from " + from + " to " + recipients + ", saved " + file + " (" + file.length() + " bytes)");
            // An exception other than a rejection ends the session without a reply.
            if (dropAfterData) throw new IllegalStateException("connection dropped after DATA");
            return null;
        }
        @Override public void done() {}
    }

    @Override public void close() {
        implicit.stop();
        starttls.stop();
    }

    /** Usage: LocalSmtp user password folder [implicitPort starttlsPort]; serves until the process is stopped. */
    public static void main(String[] args) throws Exception {
        LocalSmtp server = new LocalSmtp(args[0], args[1], new File(args[2]),
            args.length > 3 ? Integer.parseInt(args[3]) : 0, args.length > 4 ? Integer.parseInt(args[4]) : 0);
        System.out.println("smtp: 127.0.0.1, implicit TLS on " + server.implicitPort + ", STARTTLS on " + server.starttlsPort);
    }
}
