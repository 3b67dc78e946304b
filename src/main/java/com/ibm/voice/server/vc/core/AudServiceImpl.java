/*
 * A thin audio service that queues recording and playback requests on the shared MRCPPlatform. The
 * platform's audio control is created when the service is built and destroyed on release.
 */
package com.ibm.voice.server.vc.core;

import com.ibm.vxi.srvc.ServiceException;
import com.ibm.vxi.srvc.ServiceStateError;
import com.ibm.vxi.srvc.ServiceUnavailableException;
import com.ibm.vxi.srvc.aud.AudListener;
import com.ibm.vxi.srvc.aud.AudService;

import java.util.Locale;

/**
 * Records the caller on the platform's RTP recorder and plays back recordings and saved
 * utterances.
 */
final class AudServiceImpl extends BaseService implements AudService {

    AudServiceImpl(MRCPPlatform mrcpPlat, Locale locale) throws ServiceUnavailableException {
        super(mrcpPlat, locale);
        // Runs after super, which has already stored mrcpPlat. The control stays until release
        // destroys it.
        mrcpPlat.createAudioControl();
    }

    public void record(String uri, String mediaFormat, AudListener listener, long maxtime, boolean beep,
            long finalsilence) throws ServiceStateError, ServiceException {
        mrcpPlat.qRecord(uri, mediaFormat, listener, maxtime, beep, finalsilence);
    }

    public void play(String uri, AudListener listener, short bargeinType) throws ServiceStateError {
        mrcpPlat.qAudio(uri, listener, bargeinType, null);
    }

    public void release() {
        // Overrides the empty BaseService.release without calling it.
        mrcpPlat.destroyAudioControl();
    }
}
