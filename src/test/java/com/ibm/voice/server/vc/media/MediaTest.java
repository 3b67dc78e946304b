/*
 * Tests the media layer: mu-law and a-law conversion on playback and recording, the WAV header
 * writer, the RTP player on send errors and stop, the recorder's recovery from an unwritable
 * recording, and the even ports of the RTP socket factory. Conversions run through temp files and
 * in-memory streams. The player and recorder tests send real UDP over loopback and rely on timed
 * waits, so their counts are bounds rather than exact figures where timing matters.
 */
package com.ibm.voice.server.vc.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MediaTest {
    // The same samples in both laws, values of the G.711 conversion tables:
    // +0, largest positive, largest negative, a middle level.
    private static final byte[] ULAW = { (byte) 0xFF, (byte) 0x80, 0x00, (byte) 0xDF };
    private static final byte[] ALAW = { (byte) 0xD5, (byte) 0xAA, 0x2A, (byte) 0xCD };
    // a-law's smallest positive level has no mu-law twin: it becomes mu-law's one-step level.
    private static final byte[] ULAW_OF_ALAW = { (byte) 0xFE, (byte) 0x80, 0x00, (byte) 0xDF };

    /**
     * Writes the raw bytes to a temp file and returns the bytes of the file Media.addWavHeader
     * gives back; for a raw type the last header test expects the data unchanged.
     */
    private static byte[] wav(byte[] data, int type) throws Exception {
        File f = File.createTempFile("mediatest", ".raw");
        f.deleteOnExit();
        Files.write(f.toPath(), data);
        return Files.readAllBytes(Media.addWavHeader(f, type).toPath());
    }

    /**
     * Reads a whole file through the input filter for the call's codec, so the file's own header
     * decides the source law.
     */
    private static byte[] play(byte[] file, int codec) throws Exception {
        File f = File.createTempFile("mediatest", ".wav");
        f.deleteOnExit();
        Files.write(f.toPath(), file);
        InputStream is = Media.filterAudio(new FileInputStream(f), codec);
        byte[] b = is.readAllBytes();
        is.close();
        return b;
    }

    /**
     * Closing before reading bos makes the filter write out anything it still holds.
     */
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
        // raw mu-law read through the a-law filter
        assertArrayEquals(ALAW, new G711alawAudioFilterInputStream(new ByteArrayInputStream(ULAW), Media.RAW_MULAW)
                .readAllBytes());
    }

    /** Counts the packets that reach the sink until none comes for half a second. */
    private static int packets(DatagramSocket sink) throws IOException {
        int n = 0;
        try {
            // The timeout is set once, as the loop initialiser; each receive that returns bumps n,
            // and the timeout exception is the only exit.
            for (sink.setSoTimeout(500);; n++)
                sink.receive(new DatagramPacket(new byte[200], 200));
        } catch (SocketTimeoutException end) {
            return n;
        }
    }

    @Test
    public void playerGoesOnAfterASendErrorAndAStopEndsAPlayStillReading() throws Exception {
        final List done = Collections.synchronizedList(new ArrayList());
        // A one-element array lets the anonymous socket count down a value the test method owns.
        final int[] failures = { 1 };
        DatagramSocket sink = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        final RTPPlayer player = new RTPPlayer("test", new DatagramSocket() {
            public void send(DatagramPacket p) throws IOException {
                // Post-decrement: starting from 1, the first send throws and leaves 0, and every
                // later send goes through.
                if (failures[0]-- > 0)
                    throw new IOException("passing send error");
                super.send(p);
            }
        });
        player.setPlayerListener(new RTPPlayerListener() {
            public void audioOutputComplete(long reqId) {
                done.add(Long.valueOf(reqId));
            }
        });
        player.setMediaSink(InetAddress.getByName("127.0.0.1"), sink.getLocalPort(), Media.TYPE_RAW_MULAW);
        try {
            // The assertions below expect two packets to arrive after the failed one and request 1
            // still to report completion.
            player.play(new ByteArrayInputStream(new byte[480]), 1);
            assertEquals("the packets after the failed one", 2, packets(sink));
            assertEquals(Arrays.asList(new Long[] { Long.valueOf(1) }), done);

            PipedOutputStream feed = new PipedOutputStream();
            // A 4096-byte pipe buffer, so each 1600-byte write fits without blocking the test
            // thread.
            final PipedInputStream audio = new PipedInputStream(feed, 4096);
            Thread play = new Thread() {
                public void run() {
                    try {
                        player.play(audio, 2);
                    } catch (IOException e) {
                    }
                }
            };
            play.start();
            feed.write(new byte[1600]);
            // Waits up to 2 s for the first packet, so the play is known to be sending before stop
            // is called.
            sink.setSoTimeout(2000);
            sink.receive(new DatagramPacket(new byte[200], 200));
            player.stop();
            // Gives the stop time to take effect, so the second 1600 bytes are offered after it.
            Thread.sleep(100);
            feed.write(new byte[1600]);
            // Closing the feed gives the player end of stream, so a play still reading can return
            // and the join can succeed.
            feed.close();
            play.join(2000);
            // Packets still in flight at the stop are allowed, but far fewer than a play of both
            // blocks would send.
            assertTrue("no audio read after the stop is sent", packets(sink) < 5);
            // The stopped play adds no completion, so done still holds only request 1.
            assertEquals(1, done.size());
        } finally {
            player.teardown();
            sink.close();
        }
    }

    @Test
    public void recorderEndsARecordingItCannotWriteAndTakesTheNext() throws Exception {
        final List events = Collections.synchronizedList(new ArrayList());
        File dir = Files.createTempDirectory("mediatest").toFile();
        RTPRecorder recorder = new RTPRecorder("test");
        recorder.setRTPRecorderListener(new RTPRecorderListener() {
            public void recorderStarted() {
            }

            public void recorderStopped(long size) {
                events.add("stopped " + size);
            }

            public void noinput(long timeout) {
                events.add("noinput");
            }

            public void dtmfReceived(char digit) {
            }
        });
        recorder.setRecordingDB(dir);
        recorder.setCodec(Media.TYPE_RAW_MULAW);
        // With 200 ms and no audio sent, the second recording is expected to end in noinput.
        recorder.setNoInputTimeout(200);
        try {
            // The recording is registered while its folder exists; the folder is removed only
            // afterwards, before start.
            recorder.setRecordingInfo("rec:1", Media.RAW_MULAW, null, 5000, false, 1000);
            // the recording's folder is gone, so its file cannot be written
            for (File f : dir.listFiles())
                f.delete();
            dir.delete();
            recorder.start();
            // The unwritable recording must end with a single stop of size 0 and no noinput.
            waitFor(events, 1);
            assertEquals(Arrays.asList(new String[] { "stopped 0" }), events);

            // With the folder back, the next recording can be written, and with no audio it
            // reports noinput before stopping empty.
            dir.mkdir();
            recorder.setRecordingInfo("rec:2", Media.RAW_MULAW, null, 5000, false, 1000);
            recorder.start();
            waitFor(events, 3);
            assertEquals(Arrays.asList(new String[] { "stopped 0", "noinput", "stopped 0" }), events);
        } finally {
            recorder.tearDown();
            // The recorder's RTP socket is closed here as well, after tearDown.
            recorder.getRTPSocket().close();
        }
    }

    private static void waitFor(List events, int n) throws InterruptedException {
        // Polls every 50 ms for at most 40 rounds (about 2 s) and returns quietly on timeout, so
        // the assertion that follows shows the list as it stands.
        for (int i = 0; i < 40 && events.size() < n; i++)
            Thread.sleep(50);
    }

    @Test
    public void addWavHeaderWrites58ByteHeader() throws Exception {
        // 8000 data bytes plus the 58-byte header give the 8058 checked below.
        byte[] data = new byte[8000];
        data[0] = 0x12;
        byte[] w = wav(data, Media.TYPE_WAV_MULAW);
        assertEquals(8058, w.length);
        assertEquals("RIFF", new String(w, 0, 4, "US-ASCII"));
        // The RIFF size excludes the 8 bytes of its own id and size field: 8058 - 8 = 8050, and
        // only its low two bytes are compared.
        assertEquals(8050, (w[4] & 0xFF) | (w[5] & 0xFF) << 8);
        assertEquals("WAVEfmt ", new String(w, 8, 8, "US-ASCII"));
        // The WAVE format code at offset 20 tells the law; the a-law file is checked for its code
        // below.
        assertEquals(7, w[20]); // mu-law
        // The fmt chunk ends at 38, and the 12-byte fact chunk after it ends at 50, where the data
        // chunk starts.
        assertEquals("fact", new String(w, 38, 4, "US-ASCII"));
        assertEquals("data", new String(w, 50, 4, "US-ASCII"));
        // The data size at 54 equals the payload length, and the payload begins right after it, at
        // 58.
        assertEquals(8000, (w[54] & 0xFF) | (w[55] & 0xFF) << 8);
        assertEquals(0x12, w[58]);
        assertEquals(6, wav(data, Media.TYPE_WAV_ALAW)[20]);
        // A raw type gets no header: the result is the 8000 data bytes alone.
        assertEquals(8000, wav(data, Media.TYPE_RAW_MULAW).length);
    }

    @Test
    public void socketFactoryHandsOutEvenPorts() {
        // Two sockets taken one after another must both have even ports and must differ.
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
