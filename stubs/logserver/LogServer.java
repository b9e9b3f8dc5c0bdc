/*
 * Stand-in log server: the real log server is not part of this project and can't be had. It
 * serves one connection at a time, each an HTTP/1.0 "POST /log" with a Content-Length header and
 * the body "pairs=<URL-encoded text form of a LogEntry>", as LogConnection writes it. It reads
 * exactly Content-Length bytes, prints each entry it parses on a line of its own and answers
 * "HTTP/1.0 200 OK", or "HTTP/1.0 400 Bad Request" for a request it can't parse.
 *
 * Run after the build: java -cp target/classes stubs/logserver/LogServer.java PORT [ssl]
 * With "ssl" its key comes from the JDK's javax.net.ssl.keyStore and keyStorePassword properties.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLServerSocketFactory;

import com.midadex.logging.LogEntry;
import com.midadex.logging.LogException;

public class LogServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        boolean isSslEnabled = args.length > 1 && args[1].equals("ssl");
        ServerSocket server = isSslEnabled
            ? SSLServerSocketFactory.getDefault().createServerSocket(port)
            : new ServerSocket(port);
        System.out.println("LogServer listening on port " + server.getLocalPort()
            + (isSslEnabled ? " (SSL)" : ""));

        while (true) {
            try (Socket socket = server.accept()) {
                String status;
                try {
                    System.out.println(readEntry(socket.getInputStream()));
                    status = "200 OK";
                }
                catch (LogException | IllegalArgumentException e) {
                    System.err.println("LogServer: bad request: " + e.getMessage());
                    status = "400 Bad Request";
                }
                socket.getOutputStream().write(
                    ("HTTP/1.0 " + status + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            }
            catch (IOException e) {
                // A client that closed without reading the reply, or broke off, ends only its own
                // connection.
                System.err.println("LogServer: " + e);
            }
        }
    }

    private static LogEntry readEntry(InputStream in) throws IOException, LogException {
        String requestLine = readLine(in);
        if (requestLine == null || !requestLine.startsWith("POST /log ")) {
            throw new LogException("expected POST /log, got: " + requestLine);
        }
        int length = -1;
        String header;
        while ((header = readLine(in)) != null && !header.isEmpty()) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        if (length < 0) {
            throw new LogException("no Content-Length header");
        }
        String body = new String(in.readNBytes(length), StandardCharsets.US_ASCII);
        if (body.length() < length || !body.startsWith("pairs=")) {
            throw new LogException("expected a body of " + length + " bytes in pairs=..., got: "
                + body);
        }
        return LogEntry.fromString(URLDecoder.decode(body.substring(6), StandardCharsets.UTF_8));
    }

    /**
     * Reads one header line ending in "\n", with any "\r" before it dropped; null at end of input.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                return line.length() == 0 ? null : line.toString();
            }
            if (c != '\r') {
                line.append((char)c);
            }
        }
        return line.toString();
    }
}
