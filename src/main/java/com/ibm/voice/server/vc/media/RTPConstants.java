package com.ibm.voice.server.vc.media;

public interface RTPConstants
{
        // The RTP PacketHeader size
    public static final int        RTP_PACKET_HEADER_LEN       = 12;
        // The buffer size used to hold RTP Packet including the header.
    public static final int        RTP_BUF_SIZE                = 172;
    
    public static final String    PKG                         = "com.ibm.voice.server.vc.";
    /**
     * Size in bytes requested for each socket's receive buffer. Set by a system property, default
     * 1 MiB.
     */
    public static final int        RTP_RECEIVEBUFSIZE          = Integer.getInteger(PKG + "rtp.receivebufsize", 1048576);
    /**
     * The player sleeps this many milliseconds after sending each packet.
     */
    public static final int        RTP_PACKETRATE              = Integer.getInteger(PKG + "rtp.packetrate", 20); // 20ms per packet
        // The SOCKET_TIMEOUT indicates how long to wait and then figure that media is lost
    public static final int        RTP_SOTIMEOUT               = Integer.getInteger(PKG + "rtp.sotimeout", 10000); // 10s
    /**
     * Largest payload per packet. With the 12-byte header it fills RTP_BUF_SIZE exactly (160 + 12
     * = 172).
     */
    public static final int        RTP_SEND_SIZE               = 160;
    
    /**
     * The socket factory adds 2 before first use, so the first port handed out is 35002.
     */
    public static final int        RTP_START_PORT              = 35000;
    public static final String    RTP_LOG_PATH                = System.getProperty("rtp.logpath", ".");
        // Media Codecs: Supported Media Payload types and Audio RTP PayLoad types.
    public static final byte    PAYLOAD_TYPE_PCMU            = 0;
    public static final byte    PAYLOAD_TYPE_GSM            = 3;
    public static final byte    PAYLOAD_TYPE_G723            = 4;
    public static final byte    PAYLOAD_TYPE_PCMA            = 8;
    public static final byte    PAYLOAD_TYPE_DTMF            = 100;
    public static final byte    PAYLOAD_TYPE_DTMF_MSN        = 101;

}
