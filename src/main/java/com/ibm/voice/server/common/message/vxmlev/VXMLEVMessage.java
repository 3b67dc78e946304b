package com.ibm.voice.server.common.message.vxmlev;

import com.ibm.voice.server.common.message.Message;
import com.ibm.voice.server.common.message.ParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.StringTokenizer;

/**
 * A message exchanged with the debugging toolkit. A request starts with "METHOD seq VXMLEV/1.0",
 * a response with "VXMLEV/1.0 seq STATUS". The body is text, or a serialized Java object when
 * the content type says so.
 */
public class VXMLEVMessage extends Message implements Constants {

    public VXMLEVMessage() {
    }

    public VXMLEVMessage(String method, int seqNbr) {
        setStartLine(method + ' ' + seqNbr + ' ' + VERSION, false);
    }

    public void parse(byte[] bytes) throws ParseException {
        try {
            if (!parse(new ByteArrayInputStream(bytes))) {
                throw new ParseException("Empty message");
            }
        } catch (IOException ioe) {
            throw new ParseException(ioe);
        }
    }

    /**
     * The method of a request, null for a response.
     */
    public String getMethod() {
        return isResponse ? null : new StringTokenizer(getStartLine()).nextToken();
    }

    public void setBody(String text) throws ParseException {
        try {
            setBody(text.getBytes(CHARSET));
        } catch (IOException ioe) {
            throw new ParseException(ioe);
        }
        setHeader("content-type", TEXT_TYPE);
    }

    public void setBodyJava(Object o) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
        ObjectOutputStream oos = new ObjectOutputStream(baos);

        oos.writeObject(o);
        oos.close();
        setBody(baos.toByteArray());
        setHeader("content-type", JAVA_TYPE);
    }

    /**
     * The deserialized object of a Java body, else the body as text.
     */
    public Object getContent() {
        String type = getHeader("content-type");

        try {
            if ((type != null) && type.startsWith(JAVA_TYPE)) {
                return new ObjectInputStream(new ByteArrayInputStream(getBody())).readObject();
            }
            return new String(getBody(), CHARSET);
        } catch (IOException ioe) {
            throw new IllegalStateException(ioe.toString());
        } catch (ClassNotFoundException cnfe) {
            throw new IllegalStateException(cnfe.toString());
        }
    }

    /**
     * A response with this request's sequence number, e.g. status "200 OK".
     */
    public VXMLEVMessage createResponse(String status) {
        VXMLEVMessage response = new VXMLEVMessage();
        StringTokenizer st = new StringTokenizer(getStartLine());

        st.nextToken();
        response.setStartLine(VERSION + ' ' + st.nextToken() + ' ' + status, true);

        return response;
    }

    private static final String VERSION = "VXMLEV/1.0";
    private static final String TEXT_TYPE = "text/plain; charset=UTF-8";
    private static final String JAVA_TYPE = "application/x-java-serialized-object";
}
