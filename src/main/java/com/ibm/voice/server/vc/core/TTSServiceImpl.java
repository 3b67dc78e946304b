package com.ibm.voice.server.vc.core;

import com.ibm.vxi.srvc.ServiceStateError;
import com.ibm.vxi.srvc.ServiceUnavailableException;
import com.ibm.vxi.srvc.tts.TTSService;
import com.ibm.vxi.srvc.tts.TextListener;

import java.util.Locale;

/**
 * Text to speech on the platform's synthesizer for one locale. Text is queued and spoken when
 * the next turn plays its output.
 */
final class TTSServiceImpl extends BaseService implements TTSService {

    TTSServiceImpl(MRCPPlatform mrcpPlat, Locale locale) throws ServiceUnavailableException {
        super(mrcpPlat, locale);
        mrcpPlat.createSynthesizer(locale);
    }

    public void speak(String text, TextListener listener, short bargeinType) throws ServiceStateError {
        mrcpPlat.qTTS(locale, text, listener, bargeinType);
    }

    public void release() {
        mrcpPlat.destroySynthesizer(locale);
    }
}
