package com.ibm.voice.server.vxp;

import com.ibm.voice.server.vc.VContainerI;

import java.io.InputStream;
import java.util.Map;

/**
 * The document of a dialog as the host gives it: a URI to fetch, or a stream with its base URI,
 * HTTP headers and cookies.
 */
public class DocumentInfo {

    private final String uri;
    private final String mediaType;
    private final short httpMethod;
    private final InputStream inputStream;
    private final Map httpHeaders;
    private final Map cookies;

    /** A document fetched from uri with the given method (VContainerI.METHOD_GET or _POST). */
    public DocumentInfo(String uri, String mediaType, short httpMethod) {
        this(uri, mediaType, httpMethod, null, null, null);
    }

    /** A document read from a stream; uri is its base URI, the cookies become variables. */
    public DocumentInfo(String uri, InputStream inputStream, Map httpHeaders, Map cookies) {
        this(uri, null, VContainerI.METHOD_GET, inputStream, httpHeaders, cookies);
    }

    private DocumentInfo(String uri, String mediaType, short httpMethod, InputStream inputStream,
                         Map httpHeaders, Map cookies) {
        this.uri = uri;
        this.mediaType = mediaType;
        this.httpMethod = httpMethod;
        this.inputStream = inputStream;
        this.httpHeaders = httpHeaders;
        this.cookies = cookies;
    }

    public String getURI() {
        return uri;
    }

    public String getMediaType() {
        return mediaType;
    }

    public short getHttpMethod() {
        return httpMethod;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public Map getHttpHeaders() {
        return httpHeaders;
    }

    public Map getCookies() {
        return cookies;
    }
}
