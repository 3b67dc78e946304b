package com.ibm.voice.server.vc.media;

import java.net.DatagramSocket;
import java.net.SocketException;

public final class RTPSocketFactory implements RTPConstants
{
    public static DatagramSocket getRTPSocket()
    {
        DatagramSocket rtpSocket = null;
        final String methodName  = "getRTPSocket";
        // Retries with the next even port until a bind succeeds. If every port is taken it never
        // returns.
        do {
            try {
        		rtpSocket = new DatagramSocket(RTPSocketFactory.getNextRTPReceivingPort());
            } catch (SocketException e) {
            }
        } while (rtpSocket == null);
        // A failure here is only logged, and the socket is returned with its default timeout and
        // buffer size.
        try {
            rtpSocket.setSoTimeout(RTP_SOTIMEOUT);
            rtpSocket.setReceiveBufferSize(RTP_RECEIVEBUFSIZE);
        } catch(SocketException e)
        {
            Media.LOGGER.exception(null, 4L, className, methodName, e);
        }
        return rtpSocket;
    }
    
    /**
     * @return next port
     * Returns the next port number to be used for creating a RTP datagram socket on.
     */
    private static synchronized int getNextRTPReceivingPort()
    {
        // Even ports only, from 35002. When the port passes 60000 it wraps to 35000: after 60000
        // comes 60002, which is reset to 35000.
        RTP_LISTENING_PORT+=2; // The even numbers are RTP packets, odd numbers RTCP packets.
        if(RTP_LISTENING_PORT>60000)
            RTP_LISTENING_PORT=RTP_START_PORT;
        return RTP_LISTENING_PORT;
    }
    
    /**
     * Next UDP port to create a receiving Datagram socket on
     */
    static int RTP_LISTENING_PORT=RTP_START_PORT;
    private static String className = "RTPSocketFactory";
}
