package com.ibm.voice.server;

import stubs.mrcp.MRCPServer;

/**
 * The test environment of the JVM: points the container settings at an in-process MRCP speech
 * server stand-in on port 15554. Call start() before any vc.core class loads.
 */
public final class TestEnv {
    private static MRCPServer server;

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        System.setProperty("com.ibm.voice.server.vc.mrcpuri.tts", "rtsp://127.0.0.1:15554/media/synthesizer");
        System.setProperty("com.ibm.voice.server.vc.mrcpuri.asr", "rtsp://127.0.0.1:15554/media/recognizer");
        System.setProperty("com.ibm.voice.server.vc.rspcomp", "10s");
        System.setProperty("com.ibm.voice.server.vc.recordcache", "target/recordcache/");
        server = new MRCPServer(15554);
        try {
            server.start();
        } catch (java.io.IOException ioe) {
            throw new IllegalStateException(ioe);
        }
    }

    public static MRCPServer server() {
        return server;
    }
}
