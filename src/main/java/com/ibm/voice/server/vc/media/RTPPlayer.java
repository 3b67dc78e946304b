package com.ibm.voice.server.vc.media;

import com.ibm.vxi.utils.BlockingQueue;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

/**
 * Sends audio as RTP. play and send queue packets, and a thread started by setMediaSink sends one
 * every RTP_PACKETRATE ms to the sink. Marker arrays and request ids in the same queue delimit
 * each play request.
 */
public class RTPPlayer implements RTPConstants, Runnable
{
    /**
     * RTPHEADER:Holds the RTP header information used to packaged the audio
     * buffer. iTimeStamp: The timestamp of the audio packet to be sent. iTimeStamp: 
     * Varies from 0 to 2^32-1. sSequenceNumber: Holds the NO of RTP packets Sent. 16 
     * bits (0 - 65535). NB Therefore media streams longer than 20 min will reset to 0.
     */
    public RTPPlayer(String sid)
    {
        this(sid, RTPSocketFactory.getRTPSocket());
    }
    
    public RTPPlayer(String sid, DatagramSocket rtpSocket)
    {
        this.sid = sid;
        this.rtpSocket = rtpSocket;
        RTPHEADER = new byte[RTP_PACKET_HEADER_LEN];
        sSequenceNumber = 0;
        // Starts at the wall clock in milliseconds. Only its low 32 bits reach the header, and it
        // advances by payload bytes, not by time.
        iTimeStamp = System.currentTimeMillis();
        payloadType =  PAYLOAD_TYPE_PCMU;
        audioQ=new BlockingQueue(2048);
        running = false;
        playLstnr = null;
        // The header is built once here. After this only the payload type, sequence number and
        // timestamp change.
        setupRTPHeader();
    }

    public void setMediaSink(InetAddress dest, int port, int codec)
    {
        final String methodName = "setMediaSink";
        Media.TRACER.entry(sid, className, methodName, dest);
        // This buffer is replaced by setData for every packet. Only the destination carries over,
        // and the running thread uses a new sink from its next packet on.
        rtpPkt=new DatagramPacket(new byte[RTP_BUF_SIZE], RTP_BUF_SIZE,dest,port);
        this.codec = codec;
        this.payloadType = Media.getRTPPayLoadType(codec);
        if (RTPHEADER != null)
            RTPHEADER[1] = payloadType;
        // Only the first call starts the sending thread. running is set before start so the loop
        // in run does not exit at once.
        if ( ! running)
        {
            Thread t = new Thread(this);
            t.setName(className+": sid="+sid);
            running = true;
            t.start();
        }
        Media.TRACER.exit(sid, className, methodName);
    }
    
    public void play(InputStream is, long id) throws IOException
    {
        final String methodName = "play";
        Media.TRACER.entry(sid, className, methodName);
        // Holds ten packets' payload (1600 bytes). send splits each read into 160-byte packets.
        byte[] buf = new byte[RTP_SEND_SIZE * 10];
        int iBytesRead=-1;
        stopped = false;
        try
        {
            is = Media.filterAudio(is, codec);
            // run takes the element after REQ_ID_START as the request id. The marker and the Long
            // must be queued in this order.
            audioQ.addElement(REQ_ID_START);
            audioQ.addElement(new Long(id));
            // A stop ends the reading; what it read then is not queued.
            while((iBytesRead=is.read(buf)) != -1 && !stopped)
                send(buf, iBytesRead);
            // Not queued if reading throws or the request was stopped, so no completion is
            // reported for that request.
            if(!stopped)
                audioQ.addElement(REQ_ID_END);
        } finally
        {
            is.close();
        }
        Media.TRACER.exit(sid, className, methodName);
    }
    
    public void setPlayerListener(RTPPlayerListener listener)
    {
        playLstnr = listener;
    }
    
    /**
     * Splits len bytes into packets of at most RTP_SEND_SIZE, each with its own header. For
     * example, 400 bytes become 160, 160 and 80. A len of 0 queues nothing.
     */
    public void send(byte[] buf, int len) 
        throws IOException
    {
        int copiedCount = 0;
        int amountToCopy = 0;
        byte[] packetBuf = null;
        while (len > 0) {
            amountToCopy = len < RTP_SEND_SIZE ? len : RTP_SEND_SIZE; 
            packetBuf = new byte[amountToCopy + RTP_PACKET_HEADER_LEN];
            addRTPHeader(packetBuf, amountToCopy);
            System.arraycopy(buf, copiedCount, packetBuf, RTP_PACKET_HEADER_LEN, amountToCopy);
            audioQ.addElement(packetBuf);
            len -= amountToCopy;
            copiedCount += amountToCopy;
        }
    }
    
    public void stop()
    {
        final String methodName = "stop";
        Media.TRACER.entry(sid, className, methodName);
        // Goes to the front so it overtakes queued audio. run then clears the whole queue,
        // including pending start and end markers, so discarded requests get no completion
        // callback. A play still reading stops queuing.
        stopped = true;
        audioQ.addElementToFront(REQ_STOP);
        Media.TRACER.exit(sid, className, methodName);
    }
    
    public void teardown()
    {
        final String methodName = "teardown";
        Media.TRACER.entry(sid, className, methodName);
        // Runs only once. Clearing running lets the send loop end after it handles the stop
        // marker.
        if (running)
        {
            running = false;
            stop();
            rtpSocket = null;
            rtpPkt = null;
            RTPHEADER = null;
        }
        Media.TRACER.exit(sid, className, methodName);
    }
    
    /**
     * The SSRC is random for each player, and the sequence starts at 0.
     */
    private final void setupRTPHeader()
    {
            // Setup the RTP-Header: now the header is constant for the entire Play Session with the exception of iTimeStamp, sequence number
            // Initialise the RTP header.
        int ssrc = random.nextInt();
            // Set the RTP version flag in RTPHEADER[0]
        RTPHEADER[0] = (byte)0x80;
            // Set the Payload type in RTPHEADER[1]
        RTPHEADER[1] = payloadType;
            // Set the sequence number in RTPHEADER[2-3]
        RTPHEADER[2] = (byte) (0xff & (sSequenceNumber >> 8));
        RTPHEADER[3] = (byte) (0xff & sSequenceNumber);
            // Set the Unique SSRC  RTPHEADER[8-11]
        RTPHEADER[8] = (byte)(ssrc >> 24 & 0xFF);
        RTPHEADER[9] = (byte)(ssrc >> 16 & 0xFF);
        RTPHEADER[10] = (byte)(ssrc >> 8 & 0xFF);
        RTPHEADER[11] = (byte)(ssrc & 0xFF);
    }
        
    private final void addRTPHeader(byte[] buf, int bytesToSend)
    {
            // Setup the RTP-Header
            // Build a 16-bit Network byte order.
        RTPHEADER[2] = (byte) (0xff & (sSequenceNumber >> 8));
        RTPHEADER[3] = (byte) (0xff & sSequenceNumber);
        sSequenceNumber++;
        
            // The time stamp
        RTPHEADER[4] = (byte) ((iTimeStamp >> 24) & 0xFF);
        RTPHEADER[5] = (byte) ((iTimeStamp >> 16) & 0xFF);
        RTPHEADER[6] = (byte) ((iTimeStamp >> 8) & 0xFF);
        RTPHEADER[7] = (byte) (iTimeStamp & 0xFF);
        iTimeStamp += bytesToSend;
        
            // Add the 12-byte RTP header
        System.arraycopy(RTPHEADER, 0, buf, 0, RTP_PACKET_HEADER_LEN);
    }
    
    /**
     * Markers are matched by reference. They are distinct zero-length arrays, so an audio packet
     * never equals one.
     */
    public void run()
    {
        Long rid=null;
        byte[] buf=null;
        final String methodName = "run";
        Media.TRACER.entry(sid, className, methodName);
        while(running)
        {
            try
            {
                buf=(byte[])audioQ.firstElement();
                if(buf != REQ_ID_START && buf != REQ_ID_END && buf != REQ_STOP)
                {
                    rtpPkt.setData(buf);
                    rtpSocket.send(rtpPkt);
                    // Pacing: one packet per RTP_PACKETRATE ms, 160 bytes every 20 ms by default.
                    Thread.sleep(RTP_PACKETRATE);
                } else if(buf == REQ_ID_START)
                {
                    Object o = audioQ.firstElement();
                    // A stop may overtake the request id; it clears the queue all the same.
                    if(o == REQ_STOP)
                        audioQ.clear();
                    else
                        rid = (Long)o;
                    Media.TRACER.trace(sid, 16L, className, methodName, "Start of play request:", rid);
                } else if(buf == REQ_ID_END)
                {
                    Media.TRACER.trace(sid, 16L, className, methodName, "End of play request:", rid);
                    // A listener must be set before a request ends. Otherwise the exception is
                    // caught below and the sending thread stops.
                    playLstnr.audioOutputComplete(rid);
                    rid = null;
                } else if(buf == REQ_STOP)
                {
                    Media.TRACER.trace(sid, 16L, className, methodName, "Stop request:");
                    audioQ.clear();
                } else
                    Media.LOGGER.textMessage(sid, 2L, className, methodName, "Invalid buf request:", buf);
            } catch(IOException e)
            {
                // A failed send loses that packet only; exceptions after teardown are silent.
                if(running)
                    Media.LOGGER.exception(sid, 4L, className, methodName, e);
            } catch(Exception e)
            {
                // Exceptions after teardown are silent. Any other exception ends the thread.
                if(running)
                {
                    Media.LOGGER.exception(sid, 4L, className, methodName, e);
                    running = false;
                }
            }
        }
        Media.TRACER.exit(sid, className, methodName);
        audioQ=null;
    }
    
    private static Random random = new Random();
    private static final byte[] REQ_STOP=new byte[0];
    private static final byte[] REQ_ID_START=new byte[0];
    private static final byte[] REQ_ID_END=new byte[0];
    private static final String className = "RTPPlayer";
    private byte[] RTPHEADER;
    private short sSequenceNumber;
    private long iTimeStamp;
    private byte payloadType;
    private BlockingQueue audioQ;
    private String sid;
    private DatagramPacket rtpPkt;
    private DatagramSocket rtpSocket;
    private boolean running;
    private volatile boolean stopped;
    private RTPPlayerListener playLstnr;
    private int codec;
}
