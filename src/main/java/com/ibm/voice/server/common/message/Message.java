package com.ibm.voice.server.common.message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * One text message as RTSP and MRCP write them: a start line, "Name: value" headers, a blank
 * line and a body of Content-Length bytes. Header names are matched ignoring case and keep their
 * order.
 */
public class Message {

    /**
     * Reads one message from the stream, or returns null when the stream ends before it.
     */
    public static Message read(InputStream is) throws IOException, ParseException {
        Message msg = new Message();

        return msg.parse(is) ? msg : null;
    }

    /**
     * Fills this message from the stream. Lines end with CRLF or LF. Returns false when the
     * stream ends before the start line.
     */
    protected boolean parse(InputStream is) throws IOException, ParseException {
        String line = readLine(is);
        String length = null;

        if (line == null) {
            return false;
        }
        // A request line ends with the version; a response line starts with it, e.g. "RTSP/1.0".
        setStartLine(line, line.indexOf('/') > -1 && line.indexOf('/') < line.indexOf(' '));

        while ((line = readLine(is)) != null && line.length() > 0) {
            int colon = line.indexOf(':');

            if (colon < 1) {
                throw new ParseException("Invalid header line:" + line);
            }
            setHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        if (line == null) {
            throw new EOFException("Message ends in its headers");
        }

        body = new byte[0];
        if ((length = getHeader("content-length")) != null) {
            try {
                body = new byte[Integer.parseInt(length)];
            } catch (NumberFormatException nfe) {
                throw new ParseException("Invalid content-length:" + length, nfe);
            }
            new DataInputStream(is).readFully(body);
        }

        return true;
    }

    public void setStartLine(String startLine, boolean isResponse) {
        this.startLine = startLine;
        this.isResponse = isResponse;
    }

    public String getStartLine() {
        return startLine;
    }

    /**
     * Replaces the value of a header of that name, whatever its case, or adds the header. A null
     * value removes it.
     */
    public void setHeader(String name, String value) {
        int i = indexOf(name);

        if (value == null) {
            if (i > -1) {
                names.remove(i);
                values.remove(i);
            }
        } else if (i > -1) {
            values.set(i, value);
        } else {
            names.add(name);
            values.add(value);
        }
    }

    public String getHeader(String name) {
        int i = indexOf(name);

        return (i > -1) ? (String) values.get(i) : null;
    }

    /**
     * Sets the body and its Content-Length header.
     */
    public void setBody(byte[] body) {
        this.body = (body != null) ? body : new byte[0];
        setHeader("Content-Length", Integer.toString(this.body.length));
    }

    public byte[] getBody() {
        return body;
    }

    public void write(OutputStream os) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(256 + body.length);

        baos.write(head().getBytes(CHARSET));
        baos.write(body);
        os.write(baos.toByteArray());
        os.flush();
    }

    public String toString() {
        try {
            return head() + new String(body, CHARSET);
        } catch (IOException ioe) {
            return head();
        }
    }

    private String head() {
        StringBuffer sb = new StringBuffer(256);

        sb.append(startLine).append(CRLF);
        for (int i = 0; i < names.size(); i++) {
            sb.append(names.get(i)).append(": ").append(values.get(i)).append(CRLF);
        }
        sb.append(CRLF);

        return sb.toString();
    }

    private int indexOf(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (name.equalsIgnoreCase((String) names.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the line without its end, or null at the end of the stream before any byte.
     */
    private static String readLine(InputStream is) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(80);
        int b;

        while ((b = is.read()) != '\n') {
            if (b == -1) {
                if (line.size() == 0) {
                    return null;
                }
                break;
            }
            line.write(b);
        }

        String s = line.toString(CHARSET);

        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    protected static final String CHARSET = "UTF-8";
    private static final String CRLF = "\r\n";

    protected boolean isResponse;
    private String startLine;
    private ArrayList names = new ArrayList(8);
    private ArrayList values = new ArrayList(8);
    private byte[] body = new byte[0];
}
