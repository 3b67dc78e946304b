package com.ibm.voice.server.vc.core;

/**
 * A service backed by MRCP platform resources.
 */
interface MRCPService {
    /**
     * Releases the platform resources this service holds.
     */
    void release();
}
