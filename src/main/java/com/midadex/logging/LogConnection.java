package com.midadex.logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/*
********************************************************************
* Midadex JavaLogging utility
********************************************************************/
public class LogConnection {

    private String m_host;
    private int m_port;
    private boolean m_isSslEnabled = false;

    /**
     * Entries waiting for the worker thread: each connection maps to a List of its entries in the
     * order queued; the map also serves as the lock and wait/notify monitor. Connections keep the
     * place of their first waiting entry.
     */
    private static Map m_logConnections = new LinkedHashMap();

    /**
     * One worker thread per class load serves every connection's asynchronous entries.
     */
    private static Thread m_logConnectionThread
        = new Thread(new AsynchronousLogger());

    static {
        // Daemon, so an idle worker never keeps the JVM from exiting; entries still queued at exit
        // are not sent.
        m_logConnectionThread.setDaemon(true);
        m_logConnectionThread.start();
    }
    /*
     * BitSet of www-form-url safe characters.
     */
    static BitSet dontNeedEncoding;

    static {
        /*
         * Characters that are not encoded: letters, decimal digits and
         * the marks '-', '_', '.' and '*'. Everything else, including the
         * component separators, is escaped.
         */

        dontNeedEncoding = new BitSet(256);
        int i;
        for (i = 'a'; i <= 'z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = 'A'; i <= 'Z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = '0'; i <= '9'; i++) {
            dontNeedEncoding.set(i);
        }
        dontNeedEncoding.set('-');
        dontNeedEncoding.set('_');
        dontNeedEncoding.set('.');
        dontNeedEncoding.set('*');
    }

    /**
     * Creates new <code>LogConnection</code> instance. The log
     * server's host name and port number are specified as parameters.
     *
     * @param host log server hostname
     * @param port port number of the log server
     * @param isSslEnabled true if ssl is enabled, false otherwise.
     */
    public LogConnection(String host, int port, boolean isSslEnabled) {
        m_host = host;
        m_port = port;
        m_isSslEnabled = isSslEnabled;
    }

    /**
     * Creates new <code>LogConnection</code> instance with no SSL support.
     * The log server's host name and port number are specified as parameters.
     *
     * @param host log server hostname
     * @param port port number of the log server
     */
    public LogConnection(String host, int port) {
       this(host, port, false);
    }
    
    /**
     * Creates new <code>LogConnection</code> instance with no SSL support.
     * The log server's host name and port number are specified as parameters.
     *
     * @param host log server hostname
     * @param port port number of the log server
     */
    public LogConnection(String host, String port) {
       // A port string that is not a decimal int throws NumberFormatException.
       this(host, Integer.parseInt(port), false);
    }

    /**
     * Sends the entry and closes the socket without reading the server's response; connect and
     * close failures both surface as LogException.
     */
    public void log(LogEntry entry) throws LogException {
        if (entry == null) {
            throw new LogException("Cannot log null entry.");
        }

        try {
            Socket socket = connect(entry);
            if (null != socket) {
                socket.close();
            }
        }
        catch (IOException e) {
            error("Problem closing connection to log server: "
                 + e.getMessage());
        }
    }

    /**
     * Returns at once; the worker sends later, and any failure while sending is discarded there.
     */
    public void logAsynchronously(LogEntry entry) throws LogException {
        if (entry == null) {
            throw new LogException("Cannot log null entry.");
        }

        // notify wakes the worker if it waits on an empty map; the put must happen under the same
        // lock so the wakeup is not lost.
        synchronized(m_logConnections) {
          List entries = (List)m_logConnections.get(this);
          if (entries == null) {
              entries = new ArrayList();
              m_logConnections.put(this, entries);
          }
          entries.add(entry);
          m_logConnections.notify();
        }
    }

    /**
     * Blocks until the server sends its first response line or closes the connection.
     */
    public boolean logAndWait(LogEntry entry) throws LogException {
        if (entry == null) {
            throw new LogException("Cannot log null entry.");
        }

        boolean status = false;
        try {
            Socket socket = this.connect(entry);
            InputStream stream = socket.getInputStream();
            String statusLine =
                new BufferedReader(new InputStreamReader(stream)).readLine();

            if (statusLine.substring(9, statusLine.indexOf(' ', 9)).equals("200"))
                status = true;

            stream.close();
            socket.close();
        }
        catch (IOException e) {
            error("Problem reading response from log server: "
                 + e.getMessage());
        }

        return status;
    }

    /**
     * Opens a connection, writes one HTTP/1.0 POST and returns the socket still open so the caller
     * can read the reply and must close it. Any IOException becomes a LogException through
     * error(), which always throws.
     */
    private Socket connect(LogEntry entry) throws LogException {
        Socket socket = null;

        try {
            //form the url encoded version of the string representation
            //of the log entry
            String data = "pairs=" + urlEncode(entry.toString(), "UTF-8");
            if ( m_isSslEnabled ) {
                //create a SSL Socket and open a connection
                SSLSocketFactory sslSocketFactory =
                   (SSLSocketFactory) SSLSocketFactory.getDefault();
                socket = sslSocketFactory.createSocket(m_host, m_port);
                // getSession runs the TLS handshake if it has not happened yet.
                SSLSession session = ((SSLSocket) socket).getSession();
                X509Certificate c = null;
                String cn = null;

                //get the certificate and match the Host Name
                try {
                    // Index 0 of the peer chain is the server's own certificate.
                    c = (X509Certificate) session.getPeerCertificates()[0];
                }
                catch ( SSLPeerUnverifiedException e ) {
                   if ( socket != null ) {
                       socket.close();
                   }
                   StringBuilder sb = new StringBuilder(  );
                   sb.append("Failed to send a request to LogServer. Server did not present ");
                   sb.append("a valid certificate. ");
                   sb.append(e.getMessage());

                   throw new LogException (sb.toString(  ));
                }
                cn = this.getCN(c.getSubjectX500Principal().getName());
                // Host names match only by exact, case-insensitive comparison with the CN, so
                // connecting by IP address or alias fails unless the CN is that same text. The
                // socket is closed before throwing so it is not left open.
                if ( !m_host.equalsIgnoreCase(cn) ) {

                   if ( socket != null ) {
                       socket.close();
                   }
                   StringBuilder sb = new StringBuilder(  );
                   sb.append("Failed to send a request to LogServer. ");
                   sb.append("Host name verification failed. ");
                   sb.append("No trusted certificate found with the name : ");
                   sb.append(m_host);
                   sb.append("  found : ");
                   sb.append(cn);

                   throw new LogException (sb.toString(  ));
                }
            }
            else {
                //No SSL, straight socket connection.
                socket = new Socket(m_host, m_port);
            }
            OutputStream stream = socket.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8");

            // write the request
            writer.write("POST /log HTTP/1.0\r\n");
            writer.write("Content-Length: ");
            writer.write(Integer.toString(data.length()));
            writer.write("\r\n");
            writer.write("Host: ");
            writer.write(m_host);
            writer.write("\r\n\r\n");
            writer.write(data);
            writer.flush();
            // Half-closing marks the end of the request while keeping input open for logAndWait to
            // read the reply; SSLSocket does not support shutdownOutput and throws
            // UnsupportedOperationException.
            if ( !m_isSslEnabled ) {
                socket.shutdownOutput();
            }
        }
        catch (IOException e) {
            error("Problem connecting to log server, or bad response from server: "
                 + e.getMessage());
        }
        return socket;
    }

    /**
     * Always throws; callers rely on this to leave the current method.
     */
    private static void error(String text) throws LogException {
        throw new LogException(text);
    }

    /*
     * URL-encodes a string: the string is converted to bytes with the
     * given charset, safe bytes are kept, spaces become '+' and all other
     * bytes are written as %-escapes.
     *
     * @param inString     input - unencoded - string
     * @param pEncoding the output stream encoding charset name (UTF8, etc.)
     * @return  URL -encoded output
     * @throws LogException if the encoding is not supported
     */
    static String urlEncode(String inString, String pEncoding)
        throws LogException
    {
        // Example with UTF-8: "a b,é" becomes "a+b%2c%c3%a9". Escapes use lowercase hex, and bytes
        // below 16 are zero-padded, so '\n' becomes "%0a".
        byte[] input = null;
        try {
            input = inString.getBytes(pEncoding);
        }
        catch (UnsupportedEncodingException uee) {
            error("Java runtime environment does not seem to support "
                + "the encoding type " + pEncoding);
        }

        StringBuffer out = new StringBuffer(input.length + 10);
        // estimated size for encoded

        byte[] b = new byte[1];
        for (int ix = 0; ix < input.length; ++ix) {
            byte ch = input[ix];
            // unsigned value of the byte
            int i = ch & 0xFF;
            if (dontNeedEncoding.get(i)) {
                // use a byte array, we'll convert it to a String
                b[0] = ch;
                try {
                    // Safe bytes are ASCII letters, digits and marks, so decoding one byte with
                    // UTF-8 yields the same character.
                    out.append(new String(b, pEncoding));
                }
                catch (UnsupportedEncodingException uee) {
                    error("Java runtime environment does not seem to support "
                        + " the encoding type " + pEncoding);
                }
            }
            else if (ch == ' ') {
                out.append("+");
            }
            else {
                out.append("%");
                if (i < 16) {
                    out.append('0');
                }
                out.append(Integer.toHexString(i));
            }
        }
        return out.toString();
    }

    /*
     * Fish out the hostname from the X500Principal subject name
     *
     * It fishes out 'CommonName' = <Value> from the name = <...>,...
     * Ignores the characters before the CN= and after the comma, it doesn't
     * check for the correctness of the name.
     *
     */
    private String getCN(String name) {

        // Takes the value of the first comma-separated token that starts with "CN" and has text
        // after '='. If no token qualifies, the last token is returned as it is, and a null or
        // empty name yields null.
        StringTokenizer st = new StringTokenizer(name, ",");
        String nameWithCN = null;
        while (st.hasMoreTokens()) {
            nameWithCN = st.nextToken().trim();
            if ( nameWithCN.startsWith("CN")
                 && nameWithCN.contains("=")
                 && (nameWithCN.indexOf("=") +1) < nameWithCN.length() ) {
                nameWithCN = nameWithCN.substring(
                                nameWithCN.indexOf("=") + 1).trim();
                break;
            }
        }
        return nameWithCN;
    }

    private static class AsynchronousLogger implements Runnable {
        public void run() {
            while (true) {
                Iterator i = null;

                synchronized(m_logConnections) {
                    // Waits only while nothing is queued; a wakeup or interrupt with an empty map
                    // reaches the check below and loops.
                    if (m_logConnections.isEmpty()) {
                        try {
                            m_logConnections.wait();
                        }
                        catch (InterruptedException ex) { }
                    }
                }

                LogConnection connection;
                List entries;

                synchronized(m_logConnections) {
                    // Checked again under a fresh lock, because the map may change between the two
                    // synchronized blocks.
                    i = m_logConnections.keySet().iterator();
                    if (!i.hasNext()) {
                        continue;
                    }

                    // Takes the connection queued earliest with all its waiting entries; LinkedHashMap
                    // iterates in insertion order.
                    connection = (LogConnection)i.next();
                    entries = (List)m_logConnections.remove(connection);
                }

                // Sending happens outside the lock so callers queuing entries are not blocked by
                // network I/O. Errors are dropped so the worker keeps running.
                Iterator e = entries.iterator();
                while (e.hasNext()) {
                    try {
                        Socket socket = connection.connect((LogEntry)e.next());
                        if (null != socket) {
                            socket.close();
                        }
                    }
                    catch (IOException ex) { }
                    catch (LogException ex) { }
                }
            }
        }
    }

}
