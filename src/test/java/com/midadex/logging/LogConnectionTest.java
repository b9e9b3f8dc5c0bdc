/*
 * Starts the log server from stubs/ once for the whole class as a child JVM on port 0, learns its
 * port from the first line it prints, and then has each test send entries through LogConnection
 * and compare every further printed line, parsed with LogEntry.fromString, to what was sent. All
 * tests share one reader over that process's output, so an entry that one test sends but does not
 * read would be the line that a later test reads instead. The failure and SSL cases use their own
 * sockets or a second server.
 */
package com.midadex.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Sends entries to the stand-in log server of stubs/, started as the README starts it, and reads
 * what it prints.
 */
public class LogConnectionTest {

    /**
     * One password serves keytool, the server's key store and the client's trust store, so the
     * same PKCS12 file plays both roles.
     */
    private static final String PASSWORD = "changeit";

    private static Process m_server;
    /**
     * Once port has taken the first line, each further line is one entry that the server printed.
     */
    private static BufferedReader m_printed;
    private static int m_port;

    /**
     * Without this, a readLine waiting on a line that never comes would hang the whole run.
     */
    @Rule
    public Timeout m_timeout = Timeout.seconds(60);

    @BeforeClass
    public static void startServer() throws IOException {
        // The order matters: port consumes the listening line before any test reads entries.
        m_server = startLogServer(null);
        m_printed = printed(m_server);
        m_port = port(m_printed);
    }

    @AfterClass
    public static void stopServer() {
        // The server loops on accept forever, so it has to be killed here.
        m_server.destroy();
    }

    @Test
    public void logSendsEachEntry() throws Exception {
        LogConnection connection = new LogConnection("localhost", String.valueOf(m_port));
        LogEntry first = entry("first, 10%");
        LogEntry second = entry("second");
        connection.log(first);
        connection.log(second);
        // Lines are expected in send order, since the server serves one connection at a time.
        assertEquals(first, LogEntry.fromString(m_printed.readLine()));
        assertEquals(second, LogEntry.fromString(m_printed.readLine()));
    }

    @Test
    public void logFailsForNullEntryAndMissingServer() throws Exception {
        try {
            new LogConnection("localhost", m_port).log(null);
            fail("a null entry was sent");
        }
        catch (LogException expected) { }

        // Binding port 0 and closing the socket leaves a port with nothing listening, so the
        // connect is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        try {
            new LogConnection("localhost", closed.getLocalPort()).log(entry("lost"));
            fail("log returned with no server listening");
        }
        catch (LogException expected) { }
    }

    @Test
    public void logAndWaitReturnsWhetherTheServerAccepted() throws Exception {
        LogEntry entry = entry("waited");
        assertTrue(new LogConnection("localhost", m_port).logAndWait(entry));
        assertEquals(entry, LogEntry.fromString(m_printed.readLine()));

        // A one-shot server that answers 500, to show that logAndWait reports a non-200 status as
        // false rather than throwing.
        final ServerSocket failing = new ServerSocket(0);
        new Thread() {
            public void run() {
                try {
                    Socket socket = failing.accept();
                    // The plain client half-closes once its request is written.
                    InputStream in = socket.getInputStream();
                    while (in.read() != -1) { }
                    socket.getOutputStream().write(
                        "HTTP/1.0 500 Internal Server Error\r\n\r\n".getBytes("US-ASCII"));
                    socket.close();
                }
                catch (IOException e) { }
            }
        }.start();
        // Errors on the server thread are swallowed, so only this result decides the test.
        assertFalse(new LogConnection("localhost", failing.getLocalPort()).logAndWait(entry));
        failing.close();
    }

    @Test
    public void logAsynchronouslySendsEveryEntryInOrder() throws Exception {
        LogConnection connection = new LogConnection("localhost", m_port);
        List queued = new ArrayList();
        for (int i = 0; i < 5; i++) {
            queued.add(entry("background " + i));
            // The entries are kept in the list so that the printed lines can be matched against
            // them by position.
            connection.logAsynchronously((LogEntry)queued.get(i));
        }
        // Each readLine waits for the next entry, bounded by the timeout rule.
        for (int i = 0; i < 5; i++) {
            assertEquals(queued.get(i), LogEntry.fromString(m_printed.readLine()));
        }
    }

    @Test
    public void sslSendChecksTheHostNameAgainstTheCertificate() throws Exception {
        // keytool makes a self-signed RSA key for CN=localhost, valid for one day, in a fresh
        // temporary directory.
        File keyStore = new File(Files.createTempDirectory("logserver").toFile(), "localhost.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
            "-validity", "1", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
            "-storepass", PASSWORD).inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The client trusts the server's own self-signed certificate.
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);

        // A second server with its own port and reader, so m_printed is not disturbed.
        Process server = startLogServer(keyStore.getPath());
        try {
            BufferedReader printed = printed(server);
            int port = port(printed);
            LogEntry entry = entry("over ssl");
            new LogConnection("localhost", port, true).log(entry);
            assertEquals(entry, LogEntry.fromString(printed.readLine()));
            try {
                new LogConnection("127.0.0.1", port, true).log(entry);
                fail("the certificate of CN=localhost was taken for 127.0.0.1");
            }
            catch (LogException expected) {
                assertTrue(expected.getMessage(),
                    expected.getMessage().contains("Host name verification failed"));
            }
        }
        finally {
            server.destroy();
        }
    }

    /**
     * count is the message length, for example 10 for "first, 10%", so every entry carries both a
     * string and an int.
     */
    private static LogEntry entry(String message) {
        LogEntry entry = new LogEntry();
        entry.putString("message", message);
        entry.putInt("count", message.length());
        return entry;
    }

    /**
     * Starts the stand-in on a free port with the README's command; SSL when a key store is given.
     */
    private static Process startLogServer(String keyStore) throws IOException {
        List command = new ArrayList();
        // With java run on a .java source file, the -D options must come before the file name,
        // because every argument after it goes to the program: "0" asks for any free port and
        // "ssl" turns on SSL.
        command.add(System.getProperty("java.home") + "/bin/java");
        if (keyStore != null) {
            command.add("-Djavax.net.ssl.keyStore=" + keyStore);
            command.add("-Djavax.net.ssl.keyStorePassword=" + PASSWORD);
        }
        command.addAll(Arrays.asList(new String[] {
            "-cp", "target/classes", "stubs/logserver/LogServer.java", "0"}));
        if (keyStore != null) {
            command.add("ssl");
        }
        // stderr is inherited so the server's complaints show in the test output, while stdout
        // stays piped for reading.
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    private static BufferedReader printed(Process server) throws IOException {
        return new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
    }

    /**
     * Reads the stand-in's first line, "LogServer listening on port N", for the port it took.
     */
    private static int port(BufferedReader printed) throws IOException {
        // Splitting "LogServer listening on port 8090 (SSL)" on spaces puts the port at index 4
        // (LogServer, listening, on, port, 8090), with or without the SSL suffix.
        return Integer.parseInt(printed.readLine().split(" ")[4]);
    }
}
