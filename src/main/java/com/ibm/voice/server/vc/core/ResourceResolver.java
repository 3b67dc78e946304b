package com.ibm.voice.server.vc.core;

import com.ibm.vxi.srvc.ResourceException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * Opens the resources (grammars, audio) that a document names.
 */
final class ResourceResolver {
    private static final String className = "ResourceResolver";

    /**
     * Resolves uri against base (null when uri is absolute) and opens it.
     */
    InputStream resolveResource(String base, String uri, String type, Hashtable params, Hashtable cookies)
            throws ResourceException {
        String methodName = "resolveResource";
        InputStream is = null;
        MRCPContext.TRACER.entry(null, className, methodName, base, uri);

        try {
            URL url = (base == null) ? new URL(uri) : new URL(new URL(base), uri);

            is = url.openStream();
        } catch (IOException ioe) {
            throw new ResourceException("Unable to open:" + uri, ioe);
        }

        MRCPContext.TRACER.exit(null, className, methodName);

        return is;
    }
}
