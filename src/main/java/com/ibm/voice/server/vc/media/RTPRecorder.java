/*
 * Records incoming RTP audio from one UDP socket into a temporary file per request, and turns DTMF
 * and comfort-noise packets into listener events. A worker thread starts in the constructor and
 * waits on stateLock. The caller configures a request with setRecordingInfo, which moves the state
 * to READY, and start moves it to RECORDING and wakes the worker. The worker opens a filtered
 * stream on the request's temp file and receives packets until the state leaves RECORDING. It then
 * closes the stream, passes the file through Media.addWavHeader and reports its length. The state
 * is shared by caller threads, the packet handlers and the timeout path, and any of them can end
 * the receive loop; tearDown ends the thread.
 */
package com.ibm.voice.server.vc.media;

import com.ibm.vxi.srvc.aud.AudFormatException;
import com.ibm.vxi.srvc.aud.AudListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;

public final class RTPRecorder implements RTPConstants, Runnable
{
    /**
     * Create a recorder on a newly allocated RTP socket.
     */
    public RTPRecorder(String sid) 
    {
        this(sid, RTPSocketFactory.getRTPSocket());
    }
    
    /**
     * All fields are assigned before the thread starts, so run sees them set. Because running is
     * true and state is STOPPED, the thread blocks in its wait loop until start or tearDown.
     * noInputTimeout, codec, cnType and dtmfType stay 0 until their setters are called.
     */
    public RTPRecorder(String sid, DatagramSocket rtpSocket)
    {
        this.sid=sid;
        this.rtpSocket=rtpSocket;
        iExpectedSeqNum=0;
        iLastDTMFEventTimeStamp = 0;
        rtpReceivingPort=-1;
        listener=null;
        running=true;
        recordDB=null;
        mediaFormat=-1;
        maxtime=-1;
        finalsilence =-1;
        recording=null;
        recordings=new HashMap(1);
        beep=false;
        audListener=null;
        isDTMFterm=false;
        state=STATE_STOPPED;
        stateLock=new Object();
        recordingStream = null;
        gotSpeech = false;
        lastSilence = 0;
         
        Thread t=new Thread(this);
        t.setName(className+": sid="+sid+": port="+rtpSocket.getLocalPort());
        t.start();
    }

    /**
     * Shut down this recorder and release its resources. Recordings are deleted
     * unless the saveRecordings system property is set.
     */
    public void tearDown()
    {
        final String methodName = "tearDown";
        Media.TRACER.entry(sid, className, methodName);
        // Order matters: clear running, leave RECORDING, then notify. run wakes, sees running
        // cleared and breaks out.
        running=false;
        stop();
        synchronized(stateLock)
        {
            stateLock.notify();
        }

        sid=null;
        listener=null;
        recordDB=null;
        recording=null;
        // Boolean.getBoolean reads the system property "com.ibm.voice.server.vc.saveRecordings";
        // only the value "true", ignoring case, keeps the files.
        if(!Boolean.getBoolean(PKG+"saveRecordings") && recordings.size() > 0)
        {
            Iterator i = recordings.values().iterator();
            while(i.hasNext())
                ((File)i.next()).delete();
        }
        recordings.clear();
        recordings=null;
        audListener=null;
        mediaInputURI=null;
        vxmluri=null;
        stateLock=null;
        Media.TRACER.exit(sid, className, methodName);
    }
    
   /**
    * Stop the Audio recording, i.e. shutdown the recording session.
    */
    public void stop()
    {
        final String methodName = "stop";
        Media.TRACER.entry(sid, className, methodName);
        // A recorder that is only READY stays READY, so a later start still records. Nothing is
        // notified here: the receive loop checks the state after each packet, so the stop takes
        // effect when the current receive returns or times out.
        if(state==STATE_RECORDING)
            state=STATE_STOPPED;
        Media.TRACER.exit(sid, className, methodName);
    }
    
    /**
     * Start the Audio recording, i.e. initalize the recording session.
     */
    public void start()
    {
        final String methodName = "start";
        Media.TRACER.entry(sid, className, methodName);
        // Only moves from READY, which setRecordingInfo sets. run waits on stateLock until the
        // state is RECORDING, so a start before run waits is not lost.
        if(state==STATE_READY)
            synchronized(stateLock)
            {
                state=STATE_RECORDING;
                stateLock.notify();
            }
        Media.TRACER.exit(sid, className, methodName);
    }
    
    /**
     * Respond to recording events.
     */
    public void run() 
    {
        DatagramPacket rtpPKT = new DatagramPacket(new byte[RTP_BUF_SIZE], RTP_BUF_SIZE);
        final String methodName = "run";
        Media.TRACER.entry(sid, className, methodName);
        while(running)
        {
            try
            {
                // The wait sits inside a loop, so a spurious wakeup, or a notify sent before run
                // reached wait, cannot start recording in the wrong state.
                synchronized(stateLock)
                {
                    while(running && state!=STATE_RECORDING)
                        stateLock.wait();
                }
                // Being woken by tearDown, or while stopped, ends the thread.
                if(running && state!=STATE_STOPPED)  // Just in case stop() is called before start().
                {
                    Media.TRACER.trace(sid, 16L, className, methodName, "Start Recording URI:", recording);
                    // The stream chain is FileOutputStream, then BufferedOutputStream, then
                    // Media.filterAudio. FileOutputStream without append truncates the temp file
                    // that setRecordingInfo created.
                    recordingStream = Media.filterAudio(new BufferedOutputStream(new FileOutputStream(recording)), codec, mediaFormat);
                    // This replaces the RTP_SOTIMEOUT set by the factory. A value of 0, which is
                    // what noInputTimeout holds if setNoInputTimeout was never called, makes
                    // receive block without limit.
                    rtpSocket.setSoTimeout((int)noInputTimeout);
                    // Silence tracking restarts for each recording, so earlier comfort noise or
                    // speech does not carry over.
                    lastSilence = 0;
                    gotSpeech = false;
                    listener.recorderStarted();
                    // rtpPKT is reused for every packet. Its buffer is RTP_BUF_SIZE (172) bytes,
                    // so a longer datagram is truncated and carries at most 160 payload bytes.
                    while(state==STATE_RECORDING)
                    {
                        rtpSocket.receive(rtpPKT);
                        processRTPPacket(rtpPKT);
                    }
                    
                    recordingStream.flush();
                    recordingStream.close();
                    recordingStream = null;
                    // After tearDown there is no recording or listener left to report to.
                    if(!running)
                        break;
                    Media.TRACER.trace(sid, 16L, className, methodName, "Stop Recording URI:", recording);
                    // The file returned by addWavHeader replaces recording, and recorderStopped
                    // receives its length in bytes.
                    recording = Media.addWavHeader(recording, mediaFormat);
                    listener.recorderStopped(recording.length());
                } else
                    break;
            } catch(SocketTimeoutException ste)
            {
                // No packet arrived within noInputTimeout ms. This is reported as no input plus a
                // zero-length recording, unless tearDown came first.
                state=STATE_STOPPED;
                if(running)
                {
                    listener.noinput(noInputTimeout);
                    listener.recorderStopped(0);
                }
                Media.LOGGER.exception(sid, 4L, className, methodName, ste);
            } catch(IOException e)
            {
                // An I/O error ends the recording as a zero-length one, unless tearDown already
                // cleared running; the thread then waits for the next start.
                if(running)
                {
                    Media.LOGGER.exception(sid, 4L, className, methodName, e);
                    state=STATE_STOPPED;
                    listener.recorderStopped(0);
                }
            } catch(InterruptedException e)
            {
                // ignore
            } finally
            {
                // Closes the stream when the loop was left by an exception. On the normal path the
                // stream is already null.
                if(recordingStream != null)
                {
                    try{recordingStream.close();}catch(IOException ignore){}
                    recordingStream = null;
                }
            }
        }
        rtpPKT = null;
        Media.TRACER.exit(sid, className, methodName);
    }
    
    /**
     * Return the UDP socket awaiting audio packet that will be recorded.
     * @return
     */
    public DatagramSocket getRTPSocket(){return rtpSocket;}
    
    /**
     * Determine if a beep should be played before recording starts
     * @return
     */
    public boolean doABeep(){return beep;}
    
    /**
     * Determine the recording max time in ms
     * @return
     */
    public long getMaxtime(){return maxtime;}
    
    public String getURI(){return vxmluri;}

    /**
     * Return The object that will be notified of result of the recording.
     * @return
     */
    public AudListener getAudListener(){return audListener;}
    
    /**
     * Determine the state of the recorder.
     * @return
     */
    public short getState(){return state;}
    
    /**
     * Looks up the file stored under the URI passed to setRecordingInfo and opens a new stream on
     * each call; the caller closes it. An unknown URI throws FileNotFoundException.
     */
    public InputStream getRecording(String uri) throws FileNotFoundException
    {
        final File record=(File)recordings.get(uri);
        InputStream is=null;
        final String methodName = "getRecording";
        Media.TRACER.entry(sid, className, methodName, uri);
        if(record!=null)
        {
            is=new FileInputStream(record);
            Media.TRACER.exit(sid, className, methodName);
            return is;
        } else
            throw new FileNotFoundException("No record matching uri:"+uri);
    }
    
    public URI getMediaInputURI(){return mediaInputURI;}

    public void setRecordingDB(File recordDB) throws IOException
    {
        this.recordDB=recordDB;
    }
    
    public void setRecordingInfo(String uri, String mediaFormatType, AudListener listener, long maxtime, boolean beep, long finalsilence)
                    throws IOException,AudFormatException
    {
        final String methodName = "setRecordingInfo";
        Media.TRACER.entry(sid, className, methodName, uri, mediaFormatType);
        if(Media.TRACER.isLoggable(16L))
            Media.TRACER.trace(sid, 16L, className, "Rec Info", new Long(maxtime).toString(), new Boolean(beep));
        mediaFormat=Media.isSupportedMediaType(mediaFormatType);
        if(mediaFormat>-1)
        {
            this.vxmluri=uri;
            this.maxtime=maxtime;
            this.finalsilence=finalsilence;
            this.beep=beep;
            this.audListener=listener;
            // If recordDB is null, File.createTempFile uses the system temp directory.
            recording=File.createTempFile("recaud","."+mediaFormat, recordDB);
            recordings.put(uri, recording);
            state=STATE_READY;
            Media.TRACER.exit(sid, className, methodName);
        } else
            throw new AudFormatException("Unsupported media format:"+mediaFormatType);
    }
    
    /**
     * Set a flag as to whether DTMF termination is allowed for this recording session. 
     * @param dtmfterm
     */
    public void setDTMFterm(boolean dtmfterm)
    {
        isDTMFterm=dtmfterm;
    }
    
    public void setCodec(int codec)
    {
        final String methodName = "setCodec";
        this.codec = codec;
        try
        {
            StringBuffer uri = new StringBuffer("rtp://");
            uri.append(InetAddress.getLocalHost().getHostAddress());
            uri.append(':').append(rtpSocket.getLocalPort());
            uri.append('?').append("codec=").append(codec);
            uri.append('&').append("dtmf=").append(dtmfType); 
            mediaInputURI = URI.create(uri.toString());
        }catch(UnknownHostException e)
        {
            Media.LOGGER.exception(sid, 4L, className, methodName, e);
        }
    }
    
    /**
     * Milliseconds. The value serves as both the socket receive timeout and the comfort-noise
     * limit before any speech.
     */
    public void setNoInputTimeout(int timeout)
    {
        noInputTimeout = timeout;
    }
    
    public void setRTPRecorderListener(RTPRecorderListener listener)
    {
        this.listener=listener;
    }
    
    /**
     * This dynamic type is matched only in the default branch of processRTPPacket, so a value
     * equal to one of the static types handled there never reaches processComfortNoise. The same
     * holds for dtmfType.
     */
    public void setCNPayloadType(int cnType)
    {
        this.cnType = cnType;
    }
    
    public void setDTMFPayloadType(int dtmfType)
    {
        this.dtmfType = dtmfType;
    }
    
    private void processRTPPacket(DatagramPacket rtpPkt) 
        throws IOException
    {
        int nbytes=-1;
        byte[] rtpBuffer;
        int iMarker,iPayloadType,iSeqNum,iTmp;
        final String methodName = "processRTPPacket";
        
        // extract the marker, payload type and sequence number from the header
        rtpBuffer = rtpPkt.getData();
        nbytes = rtpPkt.getLength();
        if(nbytes < RTP_PACKET_HEADER_LEN)
        {
            Media.LOGGER.textMessage(sid, 2L, className, methodName, "Short RTP Packet:"+new Integer(nbytes));
            return;
        }
        // The second header byte holds the marker in its top bit and the payload type in its low 7
        // bits. For example, 0x80 gives marker 1 and payload type 0 (PCMU).
        iTmp     = rtpBuffer[1] & 0xFF;
        iMarker    = (iTmp & 0x80) >> 7;
        iPayloadType   = (iTmp & 0x7F);
        iSeqNum  = (rtpBuffer[2] & 0xFF) << 8;
        iSeqNum += (rtpBuffer[3] & 0xFF);
        // An expected value of 0 disables the check, both for the first packet and after a wrap.
        // For example, sequence 65535 sets the expected value to (65535+1)&0xFFFF = 0, so the next
        // packet is not compared. A mismatch is only logged; packets are never reordered.
        if(iExpectedSeqNum != 0 && iExpectedSeqNum != iSeqNum )
            Media.LOGGER.textMessage(sid, 2L, className, methodName, "Lost Media Packet:"+new Long(iSeqNum)+"<>"+new Long(iExpectedSeqNum));
        iExpectedSeqNum = (iSeqNum + 1) & 0xFFFF;

        // PCMU and PCMA payloads are written unchanged, GSM packets are dropped, and types 100 and
        // 101 are treated as DTMF.
        switch(iPayloadType)
        {
            case PAYLOAD_TYPE_PCMU:
            case PAYLOAD_TYPE_PCMA:
                processAudio(rtpBuffer, RTP_PACKET_HEADER_LEN, nbytes - RTP_PACKET_HEADER_LEN);
                break;
            case PAYLOAD_TYPE_GSM:
                break;
            case PAYLOAD_TYPE_DTMF:
            case PAYLOAD_TYPE_DTMF_MSN:
                // processDtmf reads payload bytes 12 and 13, so at least 14 bytes are required.
                if(nbytes >= RTP_PACKET_HEADER_LEN + 2)
                    processDtmf(rtpBuffer);
                else
                    Media.LOGGER.textMessage(sid, 2L, className, methodName, "Short DTMF Packet:"+new Integer(nbytes));
                break;
            default:                        
                if(iPayloadType == cnType)
                    processComfortNoise(rtpBuffer);
                else if(iPayloadType == dtmfType)
                {
                    if(nbytes >= RTP_PACKET_HEADER_LEN + 2)
                        processDtmf(rtpBuffer);
                    else
                        Media.LOGGER.textMessage(sid, 2L, className, methodName, "Short DTMF Packet:"+new Integer(nbytes));
                }
                else
                    Media.LOGGER.textMessage(sid, 2L, className, methodName, "UnExpected Payload Type:"+new Integer(iPayloadType));
        }
    }
    
    /**
     * Measures silence from the first comfort-noise packet after audio or after the start. Before
     * any speech, the limit is noInputTimeout, which also fires noinput; after speech it is
     * finalsilence. For example, after speech, CN packets at t=1000 and t=4001 with finalsilence
     * 3000 give a spread of 3001, which stops the recording. Silence is noticed only when
     * comfort-noise packets arrive.
     */
    private void processComfortNoise(byte[] rtpBuffer)
    {
        long now = System.currentTimeMillis();
        // The silence starts with the first comfort-noise packet after audio or the start.
        if(lastSilence == 0)
            lastSilence = now;
        long silenceSpread = now - lastSilence;
        if(! gotSpeech)
        {
            if(silenceSpread > noInputTimeout)
            {
                listener.noinput(noInputTimeout);
                state=STATE_STOPPED;
            }
        } else if(silenceSpread > finalsilence)
            state=STATE_STOPPED;
    }
    
    /**
     * Audio ends any silence in progress and marks that speech was heard, which switches comfort
     * noise to the finalsilence limit.
     */
    private void processAudio(byte[] rtpBuffer, int offset, int len) throws IOException
    {
        recordingStream.write(rtpBuffer, offset, len);
        lastSilence = 0;
        gotSpeech = true;
    }
    
    /**
     * Uses the RFC 4733 event layout: byte 12 is the event code and the top bit of byte 13 is the
     * end flag. Only end packets count. Repeated end packets for one key share an RTP timestamp,
     * so each key is reported once.
     */
    private void processDtmf(byte[] rtpBuffer) throws IOException
    {
        int event = rtpBuffer[12] & 0xFF;
        int E = rtpBuffer[13] & 0xFF;
        int iTimeStamp;
        char digit; 
        
        if(E >= 128)
        {
                // Since more than 1 DTMF packet can be send as part of the same key event the RTP timestamp
                // signals if a new key has been pressed.
            iTimeStamp = (rtpBuffer[4] & 0xFF) << 24;
            iTimeStamp  |=     (rtpBuffer[5] & 0xFF) << 16;
            iTimeStamp  |=     (rtpBuffer[6] & 0xFF) << 8;
            iTimeStamp  |=     (rtpBuffer[7] & 0xFF);
            
            if(iTimeStamp != iLastDTMFEventTimeStamp)
            {
                if(event < dtmfEncoding.length)
                {
                    digit = dtmfEncoding[event];
                    listener.dtmfReceived(digit);
                    if(isDTMFterm)
                        state=STATE_STOPPED;
                } else
                    Media.LOGGER.textMessage(sid, 2L, className, "processDtmf", "UnExpected DTMF Event:"+new Integer(event));
            }
            iLastDTMFEventTimeStamp = iTimeStamp;
        }
    }
    
    /**
     * Indexed by event code: 0–9 are the digits, 10 is '*', 11 is '#', 12–15 are A–D and 16 is
     * 'f'. For example, event 11 reports '#', and any code of 17 or more is logged instead.
     */
    private static final char[] dtmfEncoding  = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*','#','A','B','C','D','f'};
    private static final long NONE = 0L;
    private static final String className = "RTPRecorder";
    public static final short STATE_STOPPED=0;
    public static final short STATE_READY=1;
    public static final short STATE_RECORDING=2;
    /**
     * Volatile because caller threads write it while the worker reads it in its receive loop.
     */
    private volatile short state;
    /**
     * start and tearDown notify the worker under this lock.
     */
    private Object stateLock;
    private String sid;

    private DatagramSocket rtpSocket;
    /**
     * Reset only in the constructor, so it carries over from one recording to the next.
     */
    private int iExpectedSeqNum;
    private int iLastDTMFEventTimeStamp;
    private int rtpReceivingPort;
    private RTPRecorderListener listener;
    private boolean running;
    private File recordDB;
    private long maxtime;
    private long finalsilence;
    private int mediaFormat;
    private File recording;
    /**
     * Maps each request URI to its temp File; tearDown deletes these files.
     */
    private HashMap recordings;
    private boolean beep;
    private AudListener audListener;
    private boolean isDTMFterm;
    private int noInputTimeout;
    private int  codec;
    private URI  mediaInputURI;
    private OutputStream recordingStream;
    private String vxmluri;
    private int cnType;
    private int dtmfType;
    
    /**
     * 0 means no silence is in progress; otherwise it holds the time in ms of the first
     * comfort-noise packet of the current silence.
     */
    private long lastSilence;
    private boolean gotSpeech;
}
