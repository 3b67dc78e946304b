package com.ibm.voice.server.vc.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.nio.file.Files;

import org.junit.Test;

public class MediaTest {
    // The same samples in both laws, values of the G.711 conversion tables:
    // +0, largest positive, largest negative, a middle level.
    private static final byte[] ULAW = { (byte) 0xFF, (byte) 0x80, 0x00, (byte) 0xDF };
    private static final byte[] ALAW = { (byte) 0xD5, (byte) 0xAA, 0x2A, (byte) 0xCD };
    // a-law's smallest positive level has no mu-law twin: it becomes mu-law's one-step level.
    private static final byte[] ULAW_OF_ALAW = { (byte) 0xFE, (byte) 0x80, 0x00, (byte) 0xDF };

    private static byte[] wav(byte[] data, int type) throws Exception {
        File f = File.createTempFile("mediatest", ".raw");
        f.deleteOnExit();
        Files.write(f.toPath(), data);
        return Files.readAllBytes(Media.addWavHeader(f, type).toPath());
    }

    private static byte[] play(byte[] file, int codec) throws Exception {
        File f = File.createTempFile("mediatest", ".wav");
        f.deleteOnExit();
        Files.write(f.toPath(), file);
        InputStream is = Media.filterAudio(new FileInputStream(f), codec);
        byte[] b = is.readAllBytes();
        is.close();
        return b;
    }

    private static byte[] record(byte[] data, int codec, int mediaFormat) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutputStream os = Media.filterAudio(bos, codec, mediaFormat);
        os.write(data);
        os.close();
        return bos.toByteArray();
    }

    @Test
    public void filterAudioConvertsMuLawAndALawBothWays() throws Exception {
        // playing a WAV file on a call: its header tells the law
        assertArrayEquals(ALAW, play(wav(ULAW, Media.TYPE_WAV_MULAW), Media.TYPE_RAW_ALAW));
        assertArrayEquals(ULAW_OF_ALAW, play(wav(ALAW, Media.TYPE_WAV_ALAW), Media.TYPE_RAW_MULAW));
        assertArrayEquals(ULAW, play(wav(ULAW, Media.TYPE_WAV_MULAW), Media.TYPE_RAW_MULAW));
        // recording call audio (codec) to a file of the requested format
        assertArrayEquals(ALAW, record(ULAW, Media.TYPE_RAW_MULAW, Media.TYPE_RAW_ALAW));
        assertArrayEquals(ULAW_OF_ALAW, record(ALAW, Media.TYPE_RAW_ALAW, Media.TYPE_RAW_MULAW));
        assertArrayEquals(ULAW_OF_ALAW, record(ALAW, Media.TYPE_RAW_ALAW, Media.TYPE_WAV_MULAW));
        assertArrayEquals(ULAW, record(ULAW, Media.TYPE_RAW_MULAW, Media.TYPE_WAV_MULAW));
    }

    @Test
    public void addWavHeaderWrites58ByteHeader() throws Exception {
        byte[] data = new byte[8000];
        data[0] = 0x12;
        byte[] w = wav(data, Media.TYPE_WAV_MULAW);
        assertEquals(8058, w.length);
        assertEquals("RIFF", new String(w, 0, 4, "US-ASCII"));
        assertEquals(8050, (w[4] & 0xFF) | (w[5] & 0xFF) << 8);
        assertEquals("WAVEfmt ", new String(w, 8, 8, "US-ASCII"));
        assertEquals(7, w[20]); // mu-law
        assertEquals("fact", new String(w, 38, 4, "US-ASCII"));
        assertEquals("data", new String(w, 50, 4, "US-ASCII"));
        assertEquals(8000, (w[54] & 0xFF) | (w[55] & 0xFF) << 8);
        assertEquals(0x12, w[58]);
        assertEquals(6, wav(data, Media.TYPE_WAV_ALAW)[20]);
        assertEquals(8000, wav(data, Media.TYPE_RAW_MULAW).length);
    }

    @Test
    public void socketFactoryHandsOutEvenPorts() {
        DatagramSocket s1 = RTPSocketFactory.getRTPSocket();
        DatagramSocket s2 = RTPSocketFactory.getRTPSocket();
        try {
            assertEquals(0, s1.getLocalPort() % 2);
            assertEquals(0, s2.getLocalPort() % 2);
            assertTrue(s1.getLocalPort() != s2.getLocalPort());
        } finally {
            s1.close();
            s2.close();
        }
    }
}
