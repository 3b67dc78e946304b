package com.ibm.voice.server.vc.core;

/**
 * Content types of the MRCP messages the platform builds.
 */
interface MRCPMessages {
    /** A list of grammar URIs or content ids, one a line. */
    String URILIST_MIME_TYPE = "text/uri-list";

    /** A SPEAK body of several documents, each opened by the eye-catcher line. */
    String MULTIPART = "multipart/mixed; boundary=&&&&EYECATCHER";
}
