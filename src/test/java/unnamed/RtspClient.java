/*
 * Drives a server through plain sockets for the tests: it opens a localhost connection with a
 * 30-second read timeout, then writes one request and parses its answer into the fields status,
 * headers and body. Those fields are overwritten by every answer, so callers read them right after
 * each request or readResponse call. Interleaved frames that arrive before an answer are queued in
 * early, and readFrame returns them first, in arrival order, before reading new ones from the
 * stream. The static get method uses the same parser for a single HTTP request, and close ends the
 * socket, so the class is used in try-with-resources.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

/** A plain RTSP (or HTTP) client for the tests: one request at a time, interleaved frames kept apart. */
class RtspClient implements AutoCloseable {
    final Socket socket;
    final DataInputStream in;
    final OutputStream out;
    /**
     * Incremented before each send, so the first request carries CSeq 1.
     */
    int cseq = 0;
    /**
     * Null until an answer carries a Session header, then sent with every later request; tests may
     * also set it directly.
     */
    String session;
    int status;
    /**
     * Cleared on each answer; keys are stored exactly as the server writes them, so lookups such
     * as Content-Length must match case.
     */
    final HashMap<String, String> headers = new HashMap<String, String>();
    String body;
    /** Interleaved frames that came before an answer, for readFrame. */
    final java.util.ArrayDeque<Object[]> early = new java.util.ArrayDeque<Object[]>();

    RtspClient(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        // A missing answer then fails the test with a socket timeout instead of hanging it.
        socket.setSoTimeout(30000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /** Sends one request and reads its answer, skipping interleaved frames before it. */
    int request(String method, String url, String... extraHeaders) throws IOException {
        StringBuilder r = new StringBuilder(method + " " + url + " RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n");
        if (session != null) r.append("Session: " + session + "\r\n");
        for (String h : extraHeaders) r.append(h).append("\r\n");
        // The extra blank line ends the headers; requests never carry a body here.
        out.write(r.append("\r\n").toString().getBytes("UTF-8"));
        out.flush();
        return readResponse();
    }

    int readResponse() throws IOException {
        int b;
        while ((b = in.read()) == '$') early.add(readFrameBody());
        String first = (char) b + readLine();
        // The second space-separated token is the code, so both "RTSP/1.0 200 OK" and "HTTP/1.1
        // 200 OK" give 200.
        status = Integer.parseInt(first.split(" ")[1]);
        headers.clear();
        for (String line; !(line = readLine()).isEmpty(); ) {
            // Splitting at the first colon keeps values that contain colons, such as a
            // Content-Base URL, whole.
            int p = line.indexOf(':');
            headers.put(line.substring(0, p).trim(), line.substring(p + 1).trim());
        }
        // Without Content-Length the body is empty.
        int length = headers.containsKey("Content-Length") ? Integer.parseInt(headers.get("Content-Length")) : 0;
        byte[] data = new byte[length];
        in.readFully(data);
        body = new String(data, "UTF-8");
        // Only the id before ';' is kept, so "12345;timeout=60" stores "12345".
        if (headers.containsKey("Session")) session = headers.get("Session").split(";")[0];
        return status;
    }

    /** The next interleaved frame: its channel, then its bytes. */
    Object[] readFrame() throws IOException {
        if (!early.isEmpty()) return early.poll();
        int b = in.read();
        if (b != '$') throw new IOException("not a frame: " + b);
        return readFrameBody();
    }

    private Object[] readFrameBody() throws IOException {
        int channel = in.read();
        // The length is a two-byte big-endian unsigned value, so a frame holds at most 65535
        // bytes.
        byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        return new Object[] {channel, data};
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // CR bytes are dropped and LF ends the line, so CRLF and bare LF both work; end of stream
        // throws.
        for (int b; (b = in.read()) != '\n'; ) {
            if (b == -1) throw new IOException("closed");
            if (b != '\r') line.write(b);
        }
        return line.toString("UTF-8");
    }

    /** GET over HTTP/1.1 on a new connection; the answer in status, headers and body. */
    static RtspClient get(int port, String path) throws IOException {
        RtspClient c = new RtspClient(port);
        // Each call opens a new connection; the answer is read before the client is returned.
        c.out.write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes("UTF-8"));
        c.readResponse();
        return c;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
