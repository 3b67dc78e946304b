/*
 * Connects a voice interpreter's service calls to an MRCP/1.0 speech server and to RTP audio for
 * one call. Prompts are queued in the output queue controller and flushed by waitForOutput, which
 * sends text as SPEAK requests, hands audio to an RTP player and waits for each item to complete.
 * waitForInput runs one input turn: it either records through the RTP recorder, or sends the
 * grammars registered by addGrammar in a RECOGNIZE request and then blocks on the one-slot
 * recoCompAgnt array. handleEvent or stopRecognizer fill that slot and wake the waiter. During a
 * prompt, BargeinRecoListener can start recognition early. The call order is _allocate, then
 * _setCallControlManager, then the create* methods; _reset and _deallocate tear the state down.
 */
package com.ibm.voice.server.vc.core;

import com.ibm.voice.server.common.message.Message;
import com.ibm.voice.server.common.message.MessageFactory;
import com.ibm.voice.server.common.message.ParseException;
import com.ibm.voice.server.vc.CallControlManager;
import com.ibm.voice.server.vc.media.Media;
import com.ibm.voice.server.vc.media.RTPPlayer;
import com.ibm.voice.server.vc.media.RTPPlayerListener;
import com.ibm.voice.server.vc.media.RTPRecorder;
import com.ibm.voice.server.vc.media.RTPSocketFactory;
import com.ibm.voice.server.vc.nlsml.NLSMLException;
import com.ibm.voice.server.vc.nlsml.NLSMLInput;
import com.ibm.voice.server.vc.nlsml.NLSMLInterpretation;
import com.ibm.voice.server.vc.nlsml.NLSMLProcessor;
import com.ibm.vxi.intp.SessionInfo;
import com.ibm.vxi.srvc.Grammar;
import com.ibm.vxi.srvc.GrammarException;
import com.ibm.vxi.srvc.GrammarFormatException;
import com.ibm.vxi.srvc.NoResourceError;
import com.ibm.vxi.srvc.ResourceException;
import com.ibm.vxi.srvc.Service;
import com.ibm.vxi.srvc.ServiceException;
import com.ibm.vxi.srvc.ServiceStateError;
import com.ibm.vxi.srvc.ServiceUnavailableException;
import com.ibm.vxi.srvc.UnsupportedLanguageError;
import com.ibm.vxi.srvc.asr.GrammarEvent;
import com.ibm.vxi.srvc.asr.GrammarListener;
import com.ibm.vxi.srvc.aud.AudEvent;
import com.ibm.vxi.srvc.aud.AudFormatException;
import com.ibm.vxi.srvc.aud.AudListener;
import com.ibm.vxi.srvc.aud.RecordInfo;
import com.ibm.vxi.srvc.tel.DTMFEvent;
import com.ibm.vxi.srvc.tel.DTMFListener;
import com.ibm.vxi.srvc.tel.DisconnectEvent;
import com.ibm.vxi.srvc.tel.DisconnectListener;
import com.ibm.vxi.srvc.tel.TelService;
import com.ibm.vxi.srvc.tts.TextListener;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Besides the platform interfaces, this class is the RTP player's completion listener
 * (audioOutputComplete) and the call manager's hangup listener (hangup). It uses inherited members
 * such as sid, getSession, getSessions, getProperty, pMap, getStatusCode, vxmlProps and
 * vendorProps.
 */
abstract class MRCPPlatform extends MRCPContext implements VoicePlatform, SessionInfo, RTPPlayerListener,
        CallControlManager.HangupListener {

    /**
     * Puts each field in its idle state. codec starts from the configured default, and
     * dtmfPayloadType starts at 101; the query of the media output URI can replace both later.
     * cnPayloadType stays at -999 unless a "cn" query parameter supplies a value.
     */
    protected MRCPPlatform() {
        oqControl = null;
        mediaOutputURI = null;
        markerName = null;
        markerTime = -1l;
        audioCsocket = null;
        player = null;
        recorder = null;
        hangupListenr = null;
        beep = null;
        recorderAgent = null;
        codec = Settings.getAsInt("com.ibm.voice.server.vc.codec");
        cnPayloadType = -999;
        dtmfPayloadType = 101;
        mrcpRID = 0;
        exitValue = null;
        recoCompAgnt = null;
        globalRejectL = null;
        nlsmlProcessor = null;
        recordingDB = null;
        bargeinListnr = null;
        currMediaSink = null;
        isCallConnected = false;
    }

    /**
     * Builds the containers that get, addGrammar, waitForOutput and recognize dereference without
     * null checks, so it must run before any of them. super._allocate runs first, so inherited
     * state exists before this class adds its own.
     */
    protected void _allocate() {
        String methodName = "_allocate";
        MRCPContext.TRACER.entry(sid, className, methodName);

        super._allocate();
        // Five slots, one for each service type code 0 to 4 handled in get; the array is indexed
        // directly by that code.
        servicesByProviderType = new HashMap[5];
        oqControl = new OutputQueueController();
        grammarStack = new ArrayList(9);
        // This single-element array is both the mailbox for the latest recognition outcome and the
        // monitor that recognize, handleEvent, stopRecognizer and startRecognition synchronize on.
        // It is created here once and reused across turns; _reset clears only its element.
        recoCompAgnt = new Object[1];
        bargeinListnr = new BargeinRecoListener();

        try {
            // A parser failure is only logged, and nlsmlProcessor stays null.
            nlsmlProcessor = new NLSMLProcessor();
        } catch (NLSMLException nlsmle) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, nlsmle);
        }

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Drops per-instance references and then lets the superclass release its own. Afterwards the
     * containers are null, so any later call to _reset, get, addGrammar or waitForOutput would
     * throw NullPointerException until _allocate runs again.
     */
    protected void _deallocate() {
        String methodName = "_deallocate";
        MRCPContext.TRACER.entry(sid, className, methodName);

        currMediaSink = null;
        bargeinListnr = null;
        recordingDB = null;
        nlsmlProcessor = null;

        globalRejectL = null;
        recoCompAgnt[0] = null;
        recoCompAgnt = null;
        grammarStack = null;
        oqControl = null;
        servicesByProviderType = null;
        mediaOutputURI = null;
        ccm = null;

        super._deallocate();

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Returns the platform to a reusable state between calls. It closes every session from
     * getSessions, empties and drops each cached service map, and clears per-call references. The
     * containers made in _allocate (grammarStack, oqControl, recoCompAgnt) are emptied rather than
     * replaced, so the next call can use them without another _allocate.
     */
    protected void _reset() {
        String methodName = "_reset";
        MRCPContext.TRACER.entry(sid, className, methodName);

        Session sl[] = getSessions();

        if (sl != null)
            for (int i = 0; i < sl.length; i++)
                sl[i].close();

        // The bound 5 matches the array length set in _allocate.
        for (int i = 0; i < 5; i++)
            if (servicesByProviderType[i] != null) {
                servicesByProviderType[i].clear();
                servicesByProviderType[i] = null;
            }

        recordingDB = null;
        hangupListenr = null;
        recorderAgent = null;
        mrcpRID = 0;
        // The RTP socket reference is only dropped here; destroyAudioControl is the method that
        // closes it.
        audioCsocket = null;
        recorder = null;
        player = null;
        beep = null;
        globalRejectL = null;
        grammarStack.clear();
        oqControl.clear();
        recoCompAgnt[0] = null;
        currMediaSink = null;
        isCallConnected = false;
        super._reset();

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Binds the call. It registers this object for hangups, takes the media output URI that later
     * becomes the RTP and MRCP media destination, lets its query override codec and payload types,
     * and finally marks the call connected. waitForInput and setHangupListener depend on that
     * flag.
     */
    protected void _setCallControlManager(CallControlManager callManager) {
        String methodName = "_setCallControlManager";

        String queryParms = null;

        ccm = callManager;

        ccm.setHangupListener(this);

        mediaOutputURI = ccm.getMediaOutputURI();

        MRCPContext.TRACER.entry(sid, className, methodName, mediaOutputURI);

        // Example: the query "codec=0&dtmf=96" splits on '=' and '&' into four tokens, which form
        // two pairs, so codec becomes 0 and dtmfPayloadType becomes 96. Names other than codec, cn
        // and dtmf are skipped. A value that is not an integer makes parseInt throw
        // NumberFormatException.
        if ((queryParms = mediaOutputURI.getQuery()) != null) {
            StringTokenizer st = new StringTokenizer(queryParms, "=&");
            // Integer division drops a trailing unpaired token: "codec=0&x" has three tokens and
            // yields one pair.
            int pairs = st.countTokens() / 2;
            String name = null, value = null;

            // The pre-decrement runs the body exactly pairs times: with pairs 2 the test sees 1
            // and then 0, and stops at -1.
            while (--pairs > -1) {
                name = st.nextToken();
                value = st.nextToken();
                if (name.equals("codec")) {
                    codec = Integer.parseInt(value);
                } else if (name.equals("cn")) {
                    cnPayloadType = Integer.parseInt(value);
                } else if (name.equals("dtmf")) {
                    dtmfPayloadType = Integer.parseInt(value);
                }
            }
        }

        // Set last, so a failure while parsing the query leaves the call marked as not connected.
        isCallConnected = true;

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Stops input before output: the recorder and the recognizer first, then the output queue.
     * Used by hangup.
     */
    void cancel() {
        String methodName = "cancel";
        MRCPContext.TRACER.entry(sid, className, methodName);

        stopInput();
        stopOutput();

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Lazily creates one service per type and locale and caches it in servicesByProviderType.
     * Codes: 0 TTS, 1 audio, 2 ASR, 3 telephony, 4 control. A null locale is a valid HashMap key
     * and is what record and processWaveform pass. A code outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException at the first array read.
     */
    Service get(int serviceType, Locale locale) throws ServiceUnavailableException {
        String methodName = "get";
        HashMap provider = servicesByProviderType[serviceType];
        Service service = null;

        MRCPContext.TRACER.entry(sid, className, methodName, locale);

        if (provider == null) {
            // A map with capacity 1 is enough for the usual single locale; it grows if several
            // locales are used.
            servicesByProviderType[serviceType] = provider = new HashMap(1);
        }

        if ((service = (Service) provider.get(locale)) == null) {
            switch (serviceType) {
                case 0:
                    service = new TTSServiceImpl(this, locale);
                    break;
                case 1:
                    service = new AudServiceImpl(this, locale);
                    break;
                case 2:
                    service = new ASRServiceImpl(this, locale);
                    break;
                case 3:
                    service = new TelServiceImpl(this, locale);
                    break;
                case 4:
                    service = new CtrlServiceImpl(this, locale);
                    break;
            }
            provider.put(locale, service);
        }

        MRCPContext.TRACER.exit(sid, className, methodName, service);

        return service;
    }

    /**
     * Runs when call control reports a hangup, and from setHangupListener for a hangup that came
     * earlier. isCallConnected is cleared first, so a later waitForInput returns at once. If a
     * telephony service exists, the registered listener gets a DisconnectEvent with that service
     * as its source. cancel then stops any recording, recognition and output still running.
     */
    public void hangup() {
        String methodName = "hangup";
        MRCPContext.TRACER.entry(sid, className, methodName);

        isCallConnected = false;

        if (servicesByProviderType[3] != null) {
            // When telephony services exist for several locales, HashMap iteration order decides
            // which one becomes the event source.
            TelService telService = (TelService) servicesByProviderType[3].values()
                    .toArray()[0];
            hangupListenr.disconnect(new DisconnectEvent(telService));
        }

        cancel();

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Runs one input turn. It returns immediately when the call is not connected. Otherwise it
     * records if qRecord prepared the recorder, or it recognizes with the "inputmodes" property.
     * Host and session failures surface as NoResourceError, and other I/O, encoding, argument and
     * parse failures as ServiceStateError. ServiceUnavailableException is only logged.
     */
    public void waitForInput() throws ServiceStateError, UnsupportedLanguageError, NoResourceError {
        String methodName = "waitForInput";
        MRCPContext.TRACER.entry(sid, className, methodName);

        try {
            try {
                if (!isCallConnected) {
                    return;
                }
                // A ready recorder makes this turn a recording instead of a recognition.
                if ((recorder != null) && (recorder.getState() == RTPRecorder.STATE_READY)) {
                    record();
                    return;
                }
                recognize(getProperty("inputmodes"));
            } catch (ServiceUnavailableException sue) {
                MRCPContext.LOGGER.exception(sid, 2L, className, methodName, sue);
            } catch (UnsupportedEncodingException uee) {
                throw new ServiceStateError(uee.getMessage());
            } catch (IllegalArgumentException iae) {
                throw new ServiceStateError(iae.getMessage());
            } catch (UnknownHostException uhe) {
                throw new NoResourceError(uhe.getMessage());
            } catch (IOException ioe) {
                throw new ServiceStateError(ioe.getMessage());
            } catch (SessionException se) {
                throw new NoResourceError(se.getMessage());
            } catch (ParseException pe) {
                throw new ServiceStateError(pe.getMessage());
            }
        } finally {
            // Per-turn properties are cleared on every exit, including thrown errors and the early
            // return, so they never leak into the next turn.
            clearTurnData();
        }

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Flushes the queue with a listener that ignores every callback, so no barge-in recognition
     * starts. record uses this overload for the beep.
     */
    public void waitForOutput() throws ServiceStateError, UnsupportedLanguageError, NoResourceError {
        String methodName = "waitForOutput()";
        MRCPContext.TRACER.entry(sid, className, methodName, OUTPUT_ONLY_LISTENER);

        waitForOutput(OUTPUT_ONLY_LISTENER);

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Defines a grammar on the recognizer session for the locale with a DEFINE-GRAMMAR request.
     * Only after a 200 response does it push a GrammarKey on grammarStack and return that key as
     * the handle. enableGrammar, disableGrammar and removeGrammar accept only such handles, and
     * startRecognition lists the active ones by content id.
     */
    public Grammar addGrammar(String base, String uri, byte[] grammar, String charset, Locale locale, float weight,
        String type, Map cookies, EventListener el, int modeHint) throws ServiceStateError, GrammarException,
            GrammarFormatException, ResourceException {

        StringBuffer sb = new StringBuffer(64);
        // For an inline grammar, hashCode of a byte array is identity-based, so two inline
        // grammars with equal bytes still get different ids. For a URI, String.hashCode depends
        // only on the characters, so the same URI always gives the same id.
        int contentID = (grammar != null) ? grammar.hashCode() : uri.hashCode();
        Message request = MessageFactory.createMessage();
        Message response = null;
        Session session = null;
        GrammarKey gk = null;
        String xmlLang = MRCPContext._rfc1766(locale);
        String contentType = type;

        String methodName = "addGrammar";

        MRCPContext.TRACER.entry(sid, className, methodName, uri);

        try {
            // With no inline body, the URI text becomes the body as a uri-list in the configured
            // charset, so the server fetches the grammar itself. Because charset is now set, the
            // content-type branch below is used.
            if (grammar == null) {
                charset = Settings.get("com.ibm.voice.server.vc.charset");
                grammar = uri.toString().getBytes(charset);
                contentType = MRCPMessages.URILIST_MIME_TYPE;
            }

            // Start line example: "DEFINE-GRAMMAR 7 MRCP/1.0" when mrcpRID is 7, after which
            // mrcpRID becomes 8. STOP, RECOGNITION-START-TIMERS and RECOGNIZE draw from the same
            // counter; SPEAK uses the output item's id instead.
            sb.append("DEFINE-GRAMMAR").append(' ').append(mrcpRID++).append(' ').append("MRCP/1.0");
            request.setStartLine(sb.toString(), false);
            request.setHeader("content-id", Integer.toString(contentID));
            request.setHeader("content-base", base);
            request.setHeader("speech-language", xmlLang);
            request.setHeader("content-length", Integer.toString(grammar.length));
            request.setHeader("logging-tag", getName());

            // A null charset happens only for an inline grammar passed without one. Then
            // content-location carries the URI and no content-type header is set. Otherwise the
            // header is "<type>; charset=<charset>".
            if (charset == null) {
                request.setHeader("content-location", uri);
            } else {
                sb.setLength(0);
                sb.append(contentType).append("; ").append("charset=").append(charset);
                request.setHeader("content-type", sb.toString());
            }
            request.setBody(grammar);

            session = getSession(1, locale);

            response = session.send(1, request);

            if (response != null) {
                // 200 is the only status that lets the grammar be recorded. 401 to 406 and any
                // unlisted status become ServiceStateError, and 408 and 409 become
                // GrammarException. Every 407 ends in an exception chosen from the
                // completion-cause header.
                switch (getStatusCode(response.getStartLine())) {
                    case 200:
                        break;
                    case 401:
                    case 402:
                    case 403:
                    case 404:
                    case 405:
                    case 406:
                        throw new ServiceStateError(response.getStartLine());
                    case 407: {
                        String compCause = response.getHeader("completion-cause");
                        StringTokenizer cc = new StringTokenizer(compCause);
                        // The header is split on whitespace: "005 some-reason" gives code 5, since
                        // parseInt accepts leading zeros, and reason "some-reason". Only the first
                        // word of the reason is kept. Causes 5, 9 and 10 map to
                        // GrammarFormatException, ResourceException and NoResourceError; any other
                        // cause leads to a GrammarException.
                        int code = Integer.parseInt(cc.nextToken());
                        String reason = cc.nextToken();

                        switch (code) {
                            case 0:
                                break;
                            case 5:
                                throw new GrammarFormatException(reason);
                            case 9:
                                throw new ResourceException(reason);
                            case 10:
                                throw new NoResourceError(reason);
                            default:
                                throw new GrammarException(reason);
                        }
                    }
                    case 408:
                        // FALL-THROUGH
                    case 409:
                        throw new GrammarException(response.getStartLine());
                    default:
                        throw new ServiceStateError(response.getStartLine());
                }
            } else {
                throw new ServiceStateError("Missing Server Response for DEFINE-GRAMMAR");
            }
        } catch (SessionException se) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, se);
            throw new ServiceStateError(se.getMessage());
        } catch (IllegalArgumentException iae) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, iae);
            throw new ServiceStateError(iae.getMessage());
        } catch (UnknownHostException uhe) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, uhe);
            throw new ServiceStateError(uhe.getMessage());
        } catch (IOException ioe) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, ioe);
            throw new ServiceStateError(ioe.getMessage());
        } catch (ParseException pe) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, pe);
            throw new ServiceStateError(pe.getMessage());
        }

        // grammarStack runs from oldest to newest. The newest entry's locale picks the recognizer
        // session in startRecognition and stopInput.
        grammarStack.add(gk = new GrammarKey(contentID, modeHint, el, locale, xmlLang, uri, weight));
        MRCPContext.TRACER.exit(sid, className, methodName, gk);

        return gk;
    }

    /**
     * Membership is checked with contains, so only keys returned by addGrammar and not yet removed
     * can be toggled. isActive decides whether startRecognition lists the grammar.
     */
    public void enableGrammar(Grammar g) throws ServiceStateError {
        if (grammarStack.contains(g)) {
            ((GrammarKey) g).setActive(true);
        } else {
            throw new ServiceStateError("Invalid grammar:" + g);
        }
    }

    public void disableGrammar(Grammar g) throws ServiceStateError {
        if (grammarStack.contains(g)) {
            ((GrammarKey) g).setActive(false);
        } else {
            throw new ServiceStateError("Invalid grammar:" + g);
        }
    }

    /**
     * Removes the key from grammarStack only; no request goes to the server, so the grammar simply
     * drops out of later RECOGNIZE bodies.
     */
    public void removeGrammar(Grammar g) throws GrammarException, ServiceStateError {
        if (!grammarStack.remove(g)) {
            throw new GrammarException("Grammar not defned:" + g);
        }
    }

    /**
     * This listener receives nomatch, noinput and stop results and the DTMF key that ends a
     * recording. processRecoResult and record cast it to GrammarListener or DTMFListener, so it
     * must implement whichever kind it is handed.
     */
    public void setGlobalRejectionListener(EventListener el) {
        globalRejectL = el;
    }

    /**
     * The session id doubles as the MRCP logging-tag, the RTP player and recorder name, and the
     * suffix of the recording directory.
     */
    public String getName() {
        return sid;
    }

    /**
     * A String result is wrapped in a one-entry map under the null key. Any other result is cast
     * to HashMap, so another type throws ClassCastException.
     */
    public void setExitValue(Object result) {
        String methodName = "setExitValue";
        MRCPContext.TRACER.entry(sid, className, methodName);

        Class c = result.getClass();

        // Exact class comparison; String is final, so this matches every String.
        if (c == String.class) {
            (exitValue = new HashMap(1)).put(null, result);
        } else {
            exitValue = (HashMap) result;
        }

        MRCPContext.TRACER.exit(sid, className, methodName, exitValue);
    }

    /**
     * Returns null for every class name.
     */
    public HashMap getPlatformObjectMethods(String classname) {
        return null;
    }

    /**
     * Only queues the text; nothing reaches the synthesizer until a waitForOutput call flushes the
     * queue.
     */
    public void qTTS(Locale locale, String text, TextListener tl, short bargeintype) {
        String methodName = "qTTS";
        MRCPContext.TRACER.entry(sid, className, methodName, locale);

        oqControl.qTTS(locale, text, tl, bargeintype);

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * A supplied stream is queued as is; record passes the beep this way. Without a stream the URI
     * is resolved through getRecording, and a lookup failure becomes NoResourceError.
     */
    public void qAudio(String uri, AudListener listener, short bargeintype, InputStream is) throws NoResourceError {
        String methodName = "qAudio";
        MRCPContext.TRACER.entry(sid, className, methodName, uri);

        // With a stream, uri is only carried along with the queued item.
        if (is != null) {
            oqControl.qAudio(uri, listener, bargeintype, is);
        } else {
            try {
                oqControl.qAudio(uri, listener, bargeintype, getRecording(uri));
            } catch (ServiceException se) {
                throw new NoResourceError(se.getMessage());
            }
        }

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Prepares a recording for the next input turn. It creates the recorder on first use, replaces
     * a negative maxtime or finalsilence and a null media format with configured defaults, and
     * passes everything to the recorder. waitForInput records instead of recognizing while the
     * recorder reports STATE_READY.
     */
    public void qRecord(String uri, String mediaFormat, AudListener listener, long maxtime, boolean beep,
            long finalsilence) throws ServiceStateError, ServiceException, AudFormatException {
        String methodName = "qRecord";
        MRCPContext.TRACER.entry(sid, className, methodName, uri);

        if (recorder == null) {
            setUpRecorder();
        }

        try {
            // A negative value means not given; zero is passed through unchanged.
            if (maxtime < 0) {
                maxtime = Settings.getAsLongDurationValue("com.ibm.voice.server.vc.vxml.record.maxtime");
            }

            if (finalsilence < 0) {
                finalsilence = Settings.getAsLongDurationValue("com.ibm.voice.server.vc.vxml.record.finalsilence");
            }

            if (mediaFormat == null) {
                mediaFormat = Settings.get("com.ibm.voice.server.vc.vxml.record.mediatype");
            }

            recorder.setRecordingInfo(uri, mediaFormat, listener, maxtime, beep, finalsilence);
        } catch (IOException ioe) {
            throw new ServiceException("Unable to create recording file:" + ioe.getMessage());
        }

        MRCPContext.TRACER.exit(sid, className, methodName, recorder);
    }

    /**
     * URIs with the "ibmvar:savewave:" prefix name files written by processWaveform and are read
     * from the recording directory. Any other URI is handed to the recorder. A missing file
     * becomes ServiceException.
     */
    public InputStream getRecording(String uri) throws ServiceStateError, ServiceException {
        InputStream is = null;
        String methodName = "getRecording";
        MRCPContext.TRACER.entry(sid, className, methodName, uri);

        try {
            if (uri.startsWith(IBMSAVEWAVEURI)) {
                is = getSaveWaveRecording(uri);
            } else {
                is = recorder.getRecording(uri);
            }
        } catch (FileNotFoundException fnfe) {
            throw new ServiceException(fnfe.getMessage());
        }

        MRCPContext.TRACER.exit(sid, className, methodName);

        return is;
    }

    /**
     * A hangup that came before the telephony service existed is passed on to the new listener.
     */
    public void setHangupListener(DisconnectListener dl) {
        hangupListenr = dl;
        if ((ccm != null) && !isCallConnected) hangup();
    }

    /**
     * Hands the namelist to call control, which ends the call.
     */
    public void disconnect(HashMap namelist) {
        String methodName = "disconnect";
        MRCPContext.TRACER.entry(sid, className, methodName, namelist);

        ccm.disconnect(namelist);

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Opens the synthesizer session (type 0) toward the host and port of the media output URI with
     * the current codec. A status above 400 is turned into a SessionException and then a
     * ServiceUnavailableException; a status of exactly 400 passes.
     */
    public void createSynthesizer(Locale locale) throws ServiceUnavailableException {
        String methodName = "createSynthesizer";
        MRCPContext.TRACER.entry(sid, className, methodName, locale);

        try {
            Session session = getSession(0, locale);
            Message response = session.setupSynthesizer(mediaOutputURI.getHost(), mediaOutputURI.getPort(), codec);

            // A null response is accepted here, unlike SPEAK and RECOGNIZE, which treat it as an
            // error.
            if ((response != null) && (getStatusCode(response.getStartLine()) > 400)) {
                throw new SessionException(response.toString());
            }
        } catch (SessionException se) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, se);
            throw new ServiceUnavailableException(se.getMessage());
        } catch (IllegalArgumentException iae) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, iae);
            throw new ServiceUnavailableException(iae.getMessage());
        } catch (UnknownHostException uhe) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, uhe);
            throw new ServiceUnavailableException(uhe.getMessage());
        } catch (IOException ioe) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, ioe);
            throw new ServiceUnavailableException(ioe.getMessage());
        }

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Teardown failures are only logged at level 4, so shutdown goes on.
     */
    public void destroySynthesizer(Locale locale) {
        String methodName = "destroySynthesizer";
        MRCPContext.TRACER.entry(sid, className, methodName, locale);

        try {
            Session session = getSession(0, locale);

            session.teardown(0);
        } catch (SessionException se) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, se);
        } catch (IllegalArgumentException iae) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, iae);
        } catch (UnknownHostException uhe) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, uhe);
        } catch (IOException ioe) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, ioe);
        }

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Removes the saved-waveform directory before tearing down the recognizer session. Failures
     * are only logged.
     */
    public void destroyRecognizer(Locale locale) {
        String methodName = "destroyRecognizer";
        MRCPContext.TRACER.entry(sid, className, methodName, locale);

        try {
            // destroyRecordingDB keeps the files when the saveRecordings system property is true.
            destroyRecordingDB();

            Session session = getSession(1, locale);

            session.teardown(1);
        } catch (SessionException se) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, se);
        } catch (IllegalArgumentException iae) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, iae);
        } catch (UnknownHostException uhe) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, uhe);
        } catch (IOException ioe) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, ioe);
        }

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Like createSynthesizer but for the recognizer session (type 1). On success it also creates
     * the directory that processWaveform writes saved waveforms into.
     */
    public void createRecognizer(Locale locale) throws ServiceUnavailableException {
        String methodName = "createRecognizer";
        MRCPContext.TRACER.entry(sid, className, methodName, locale);

        try {
            Session session = getSession(1, locale);
            Message response = session.setupRecognizer(mediaOutputURI.getHost(), mediaOutputURI.getPort(), codec);

            if ((response != null) && (getStatusCode(response.getStartLine()) > 400)) {
                throw new SessionException(response.toString());
            }

            createRecordingDB();
        } catch (SessionException se) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, se);
            throw new ServiceUnavailableException(se.getMessage());
        } catch (IllegalArgumentException iae) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, iae);
            throw new ServiceUnavailableException(iae.getMessage());
        } catch (UnknownHostException uhe) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, uhe);
            throw new ServiceUnavailableException(uhe.getMessage());
        } catch (IOException ioe) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, ioe);
            throw new ServiceUnavailableException(ioe.getMessage());
        }

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Does nothing once a player exists. Otherwise it opens an RTP socket, creates a player that
     * reports completion to this object, and aims it at the media output host and port.
     * setUpRecorder reuses the same socket, so this must run before qRecord.
     */
    public void createAudioControl() throws ServiceUnavailableException {
        String methodName = "createAudioControl";
        MRCPContext.TRACER.entry(sid, className, methodName, mediaOutputURI);

        if (player == null) {
            String host = mediaOutputURI.getHost();
            int port = mediaOutputURI.getPort();
            InetAddress sink = null;

            // The socket is taken before the host lookup, so an unknown host still leaves
            // audioCsocket and player set.
            audioCsocket = RTPSocketFactory.getRTPSocket();
            player = new RTPPlayer(getName(), audioCsocket);
            player.setPlayerListener(this);

            try {
                sink = InetAddress.getByName(host);
            } catch (UnknownHostException uhe) {
                throw new ServiceUnavailableException(uhe.getMessage());
            }

            player.setMediaSink(sink, port, codec);
        }

        MRCPContext.TRACER.exit(sid, className, methodName, player);
    }

    /**
     * Closes the shared RTP socket, tears down the player and, if a recording was ever set up, the
     * recorder and its recording directory. It dereferences audioCsocket and player, so
     * createAudioControl must have run first.
     */
    public void destroyAudioControl() {
        String methodName = "destroyAudioControl";
        MRCPContext.TRACER.entry(sid, className, methodName);

        audioCsocket.close();
        player.teardown();

        if (recorder != null) {
            recorder.tearDown();
            destroyRecordingDB();
        }

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Handles asynchronous server events. The first token of the start line is the event name and
     * the second the request id. SPEAK-COMPLETE completes or stops output. RECOGNITION-COMPLETE
     * stores an outcome in recoCompAgnt and wakes the waiter. START-OF-SPEECH signals barge-in,
     * and SPEECH-MARKER records a marker.
     */
    public void handleEvent(Message msg) {
        String methodName = "handleEvent";
        StringTokenizer st = new StringTokenizer(msg.getStartLine());
        String event = st.nextToken();
        String requestID = st.nextToken();
        MRCPContext.TRACER.entry(sid, className, methodName);
        MRCPContext.TRACER.trace(sid, 16L, className, methodName, event, msg);

        if (event.equals("SPEAK-COMPLETE")) {
            // Example: "000 normal" gives code 0; the first word after the code becomes the
            // reason.
            StringTokenizer cc = new StringTokenizer(msg.getHeader("completion-cause"));
            int code = Integer.parseInt(cc.nextToken());
            String reason = cc.nextToken();
            // reqId stays -1 when the request id is not numeric, and setOutputComplete then
            // receives -1.
            long reqId = -1L;

            try {
                reqId = Long.parseLong(requestID);
            } catch (NumberFormatException nfe) {
                MRCPContext.LOGGER.exception(sid, 2L, className, methodName, nfe);
            }

            // 0 marks the SPEAK item finished. 1 stops the queue with a barge-in of reason 1,
            // which waitForOutput handles without further stop requests. 2 to 5 stop the queue
            // with the matching error wrapped, which waitForOutput rethrows. Any other code is
            // ignored.
            switch (code) {
                case 0:
                    oqControl.setOutputComplete(reqId);
                    break;
                case 1:
                    oqControl.stop(new BargeinOccurredException(code));
                    break;
                case 2: {
                    ServiceStateError ae = new ServiceStateError(reason);
                    oqControl.stop(new OutputStoppedException(ae));
                    break;
                }
                case 3: {
                    NoResourceError nre = new NoResourceError(reason);
                    oqControl.stop(new OutputStoppedException(nre));
                    break;
                }
                case 4: {
                    ServiceStateError sse = new ServiceStateError(reason);
                    oqControl.stop(new OutputStoppedException(sse));
                    break;
                }
                case 5: {
                    UnsupportedLanguageError usle = new UnsupportedLanguageError(reason);
                    oqControl.stop(new OutputStoppedException(usle));
                    break;
                }
            }
        } else if (event.equals("RECOGNITION-COMPLETE")) {
            try {
                StringTokenizer cc = new StringTokenizer(msg.getHeader("completion-cause"));
                int code = Integer.parseInt(cc.nextToken());
                String reason = cc.nextToken();

                // Mapping: 0 builds the event from the NLSML body; 1 and 7 give GrammarEvent id 2;
                // 2 gives id 3; 3 and 8 give id 4; 4, 5, 6 and 9 give NoResourceError, with 6
                // prefixed "MRCP Server:006:"; 10 gives UnsupportedLanguageError. An unknown code
                // is only logged and leaves the slot as it was.
                switch (code) {
                    case 0:
                        recoCompAgnt[0] = makeRecoEvent(msg);
                        break;
                    case 1:
                        recoCompAgnt[0] = makeRecoEvent(2);
                        break;
                    case 2:
                        recoCompAgnt[0] = makeRecoEvent(3);
                        break;
                    case 3:
                        recoCompAgnt[0] = new GrammarEvent(4);
                        break;
                    case 4:
                        recoCompAgnt[0] = new NoResourceError(reason);
                        break;
                    case 5:
                        recoCompAgnt[0] = new NoResourceError(reason);
                        break;
                    case 6:
                        recoCompAgnt[0] = new NoResourceError("MRCP Server:006:" + reason);
                        break;
                    case 7:
                        recoCompAgnt[0] = makeRecoEvent(2);
                        break;
                    case 8:
                        recoCompAgnt[0] = new GrammarEvent(4);
                        break;
                    case 9:
                        recoCompAgnt[0] = new NoResourceError(reason);
                        break;
                    case 10:
                        recoCompAgnt[0] = new UnsupportedLanguageError(reason);
                        break;
                    default:
                        MRCPContext.LOGGER.textMessage(sid, 2L, className, methodName,
                                "Unhandled Reco Error Code:", msg);
                        break;
                }
            } finally {
                synchronized (recoCompAgnt) {
                    recoCompAgnt.notify();
                }
            }
        } else if (event.equals("START-OF-SPEECH")) {
            // The controller decides which item is interrupted; the returned item is only traced
            // here.
            Output currOutput = oqControl.bargein();

            MRCPContext.TRACER.trace(sid, 16L, className, methodName, "Bargein:", currOutput);
        } else if (event.equals("SPEECH-MARKER")) {
            // markerTime holds the arrival time here; the finally block of waitForOutput turns it
            // into elapsed milliseconds.
            markerName = msg.getHeader("speech-marker");
            markerTime = System.currentTimeMillis();
        }

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    // RTPPLayerListener method implemented.
    public void audioOutputComplete(long reqId) {
        String methodName = "audioOutputComplete";
        MRCPContext.TRACER.entry(sid, className, methodName);

        // The player reports finished audio by item id, through the same path as SPEAK-COMPLETE
        // code 0.
        oqControl.setOutputComplete(reqId);

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * vxmlProps is cleared unconditionally, while vendorProps may be null and is checked first.
     */
    private void clearTurnData() {
        vxmlProps.clear();
        if (vendorProps != null) vendorProps.clear();
    }

    /**
     * Flushes the output queue. Each item is rendered and announced through outputSelected, where
     * the barge-in listener may start recognition. Audio runs go to the RTP player and text goes
     * out as SPEAK, and the method then waits for the last item. A barge-in stops the active
     * medium, and a stop with a cause is rethrown. In every case, finally notifies each queued
     * item and empties the queue.
     */
    protected void waitForOutput(OutputListener wfol) throws ServiceStateError, UnsupportedLanguageError,
            NoResourceError {
        String methodName = "waitForOutput";
        OutputQueueController.OQListIterator outputItems = oqControl.compileOutput();
        Output outputItem = null;
        Object outputData = null;
        Session session = null;
        Locale locale = null;
        Message request = null;
        Message response = null;
        int status = -1;
        StringBuffer sb = new StringBuffer(128);

        MRCPContext.TRACER.entry(sid, className, methodName, wfol);

        // Clears the marker left by an earlier flush so it is not reported again.
        markerName = null;
        markerTime = -1l;

        try {
            while (outputItems.hasNext()) {
                outputItem = outputItems.next();
                outputData = outputItem.render();
                locale = outputItem.getLocale();

                wfol.outputSelected(outputItem);

                // Pre-recorded audio goes to the RTP player instead of the synthesizer.
                if (outputItem.getType() == Output.TYPE_AUDIO) { // pre-recorded audio
                    boolean isMoreAudio = true;

                    // Before audio starts, the iterator steps back and waits for the preceding
                    // item, typically a SPEAK, to finish so the two do not overlap. It then steps
                    // forward again.
                    if (outputItems.hasPrevious()) {
                        outputItem = outputItems.previous();
                        waitForOutput(wfol, outputItem);

                        outputItem = outputItems.next();
                    }

                    MRCPContext.TRACER.trace(sid, 16L, className, methodName, "Pre-recorded audio:",
                            ((AudioOutput) outputItem).uri);

                    // Adjacent audio items are played one after another without waiting in
                    // between. When the item after the run is not audio, the iterator is moved
                    // back so the outer loop still takes that item. The run is waited on once at
                    // the end.
                    do {
                        player.play((InputStream) outputItem.render(), outputItem.getID());

                        wfol.outputQueued(outputItem);

                        if (outputItems.hasNext()) {
                            outputItem = outputItems.next();

                            isMoreAudio = (outputItem.getType() == Output.TYPE_AUDIO);

                            if (!isMoreAudio) {
                                outputItem = outputItems.previous();
                            }
                        } else {
                            isMoreAudio = false;
                        }
                    } while (isMoreAudio);

                    waitForOutput(wfol, outputItem);
                } else {
                    // Text items render to an array of marked-up parts; more than one part means a
                    // multipart body.
                    String[] mps = (String[]) outputData; // mps == marked up speech
                    String ttsOutput = null;
                    byte[] ttsData = null;

                    sb.setLength(0);
                    // The item id is the request id, so a SPEAK-COMPLETE carrying it lets
                    // setOutputComplete match the item. mrcpRID is not used here.
                    sb.append("SPEAK").append(' ').append(outputItem.getID());
                    sb.append(' ').append("MRCP/1.0");
                    request = MessageFactory.createMessage();
                    request.setStartLine(sb.toString(), false);
                    // Only bargeinable items ask the server to cut the speech on barge-in.
                    request.setHeader("kill-on-barge-in", Boolean.toString(outputItem.isBargeinable()));
                    request.setHeader("speech-language", MRCPContext._rfc1766(locale));
                    request.setHeader("logging-tag", getName());

                    sb.setLength(0);
                    // Each part carries a boundary line "&&&&EYECATCHER", a content-type with
                    // charset, a content-length and a blank line, followed by its bytes. A final
                    // boundary closes the body, and content-length is the size of the whole
                    // assembled body.
                    if (mps.length != 1) { // need multi-part body
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);

                        request.setHeader("content-type", MRCPMessages.MULTIPART);

                        // The update clause appends '\n' after sb has been reset, so each newline
                        // starts the next boundary. Two parts give
                        // "&&&&EYECATCHER\n…part1\n&&&&EYECATCHER\n…part2\n&&&&EYECATCHER".
                        for (int j = 0; j < mps.length; sb.append('\n'), j++) {
                            ttsOutput = mps[j];
                            ttsData = ttsOutput.getBytes(Settings.get("com.ibm.voice.server.vc.charset"));
                            sb.append("&&&&EYECATCHER").append('\n');
                            sb.append("content-type").append(": ").append(getMediaType(ttsOutput)).append("; charset=")
                            .append(Settings.get("com.ibm.voice.server.vc.charset")).append('\n');
                            sb.append("content-length").append(": ").append(ttsData.length).append('\n');
                            // The part headers end with '\n', but the blank line separating them
                            // from the data is "\r\n".
                            sb.append("\r\n");

                            baos.write(sb.toString().getBytes(Settings.get("com.ibm.voice.server.vc.charset")));
                            baos.write(ttsData);

                            sb.setLength(0);
                        }

                        sb.append("&&&&EYECATCHER");
                        baos.write(sb.toString().getBytes(Settings.get("com.ibm.voice.server.vc.charset")));
                        request.setHeader("content-length", Integer.toString(baos.size()));
                        request.setBody(baos.toByteArray());

                        baos.close();
                        baos = null;
                    } else {
                        // A single part goes out as a plain body, with its media type taken from
                        // getMediaType.
                        ttsOutput = mps[0];
                        ttsData = ttsOutput.getBytes(Settings.get("com.ibm.voice.server.vc.charset"));
                        sb.append(getMediaType(ttsOutput)).append("; charset=")
                        .append(Settings.get("com.ibm.voice.server.vc.charset"));
                        request.setHeader("content-type", sb.toString());
                        request.setHeader("content-length", Integer.toString(ttsData.length));
                        request.setBody(ttsData);
                    }

                    session = getSession(0, locale);
                    // send returns the immediate reply only. A null reply or a status of 400 or
                    // more aborts the whole flush; otherwise the item counts as queued, and
                    // completion arrives later as SPEAK-COMPLETE.
                    response = session.send(0, request);
                    if (response == null) {
                        throw new ServiceStateError("Missing Server Response for SPEAK");
                    }
                    status = getStatusCode(response.getStartLine());

                    if (status >= 400) {
                        throw new ServiceStateError(response.toString());
                    } else {
                        wfol.outputQueued(outputItem);
                    }
                }
            }

            // After every item has been dispatched, this waits until the last one completes.
            // outputItem is still null for an empty queue, and the wait then returns at once.
            waitForOutput(wfol, outputItem);

            MRCPContext.TRACER.trace(sid, 16L, className, methodName, "Output Queue Emptied");

            outputItems.checkForStop();
        } catch (BargeinOccurredException boe) {
            MRCPContext.TRACER.trace(sid, 16L, className, methodName, "BarginOccurredException", boe);

            // Reason 1, which handleEvent uses, needs no further action. 2 sends STOP to the
            // synthesizer for the item's locale, and 3 stops the RTP player.
            switch (boe.getReasonCode()) {
                case 1:
                    break;
                case 2:
                    stopSynthesizer(outputItem.getLocale());
                    break;
                case 3:
                    player.stop();
                    break;
            }
        } catch (OutputStoppedException ose) {
            MRCPContext.TRACER.trace(sid, 16L, className, methodName, "OutputStoppedException", ose);

            // Stops whichever medium the current item uses. A wrapped cause is thrown to the
            // caller; a stop without a cause ends the flush quietly.
            if (outputItem.getType() == Output.TYPE_AUDIO) {
                player.stop();
            } else {
                stopSynthesizer(outputItem.getLocale());
            }

            if (ose.getCause() != null) {
                throw (ServiceStateError) ose.getCause();
            }
        } catch (IllegalArgumentException iae) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, iae);
            throw new ServiceStateError(iae.getMessage());
        } catch (UnknownHostException uhe) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, uhe);
            throw new NoResourceError(uhe.getMessage());
        } catch (IOException ioe) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, ioe);
            throw new ServiceStateError(ioe.getMessage());
        } catch (ParseException pe) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, pe);
            throw new ServiceStateError(pe.getMessage());
        } catch (SessionException se) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, se);
            throw new NoResourceError(se.getMessage());
        } catch (InterruptedException ie) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, ie);
            throw new ServiceStateError(ie.getMessage());
        } finally {
            Long markerTimeL = null;
            OutputQueue oq = oqControl.getQueue();

            // Elapsed time since the SPEECH-MARKER: a marker received at t=1000 ms with the flush
            // ending at t=1750 ms gives 750. Without a marker, both the name and the time are
            // passed as null.
            if (markerName != null) {
                markerTime = System.currentTimeMillis() - markerTime;
                markerTimeL = new Long(markerTime);
            }

            // Every queued item is notified, including items cut off by barge-in or a stop.
            for (int i = 0; i < oq.size(); i++) {
                outputItem = oq.get(i);

                outputItem.notifyEventListener(markerName, markerTimeL);
            }

            // Emptying the queue here means the next flush starts clean even after an exception.
            oqControl.clear();
        }

        MRCPContext.TRACER.exit(sid, className, methodName, wfol);
    }

    /**
     * Walks forward from the controller's completed cursor and waits on each item until the target
     * is reached, reporting each one through outputCompleted. Each wait is bounded by the rspcomp
     * setting, and a timed-out item is logged. The second isComplete check under the item's own
     * monitor keeps a notification sent before the wait from being missed.
     */
    private void waitForOutput(OutputListener wfol, Output targetItem) throws InterruptedException {
        String methodName = "waitForOutput";
        MRCPContext.TRACER.entry(sid, className, methodName, targetItem);

        if (targetItem != null) {
            Output currItem = null;
            OutputQueue oq = oqControl.getQueue();
            int oqSize = oq.size();
            int oqCursor = -1;

            do {
                // Example: with the completed cursor at 1 in a queue of four, the item at index 2
                // is checked next. A cursor past the end makes the target the item waited on.
                oqCursor = oqControl.getCompletedCursor() + 1;

                if (oqCursor >= oqSize) {
                    currItem = targetItem;
                } else {
                    currItem = oq.get(oqCursor);
                }

                if (!currItem.isComplete()) {
                    synchronized (currItem) {
                        if (!currItem.isComplete()) {
                            currItem.wait(Settings.getAsLongDurationValue("com.ibm.voice.server.vc.rspcomp"));
                        }
                    }

                    if (!currItem.isComplete()) {
                        MRCPContext.LOGGER.textMessage(sid, 2L, className, methodName,
                                "Wait for Output Item Failed:", currItem);
                    }
                }

                // BargeinRecoListener uses this call to drop the item from its pending list and
                // possibly start recognition.
                wfol.outputCompleted(currItem);
            } while (targetItem != currItem);
        }

        MRCPContext.TRACER.exit(sid, className, methodName, targetItem);
    }

    /**
     * Runs a recognition turn. Output is flushed first with the barge-in listener reset for this
     * input mode. If a bargeinable prompt already started recognition, that session is reused with
     * its timers still off. If not, recognition starts now with timers on, and a failure recorded
     * during output is rethrown. The caller then waits for the result, which processRecoResult
     * dispatches.
     */
    private final void recognize(String inputMode) throws SessionException, ParseException, IllegalArgumentException,
            UnknownHostException, IOException, ServiceStateError {
        Session session = null;
        Boolean isTimersStarted = null;
        String methodName = "recognize";
        MRCPContext.TRACER.entry(sid, className, methodName, inputMode);

        waitForOutput(bargeinListnr.setInputMode(inputMode));

        // isTimersStarted stays null only on the failure branch, which throws, so later code sees
        // Boolean.TRUE or Boolean.FALSE.
        if (bargeinListnr.isRecognitionStarted()) {
            isTimersStarted = Boolean.FALSE;
            session = bargeinListnr.getRecognitionSession();
        } else if (!bargeinListnr.isRecognitionFailed()) {
            isTimersStarted = Boolean.TRUE;
            session = startRecognition(inputMode, isTimersStarted);
        } else {
            bargeinListnr.throwRecognitionFailure();
        }

        // Recognition begun during a prompt runs without timers, so the no-input timers start only
        // here, after the prompts have finished. No request is sent if a result is already in the
        // slot.
        if ((recoCompAgnt[0] == null) && (isTimersStarted == Boolean.FALSE)) {
            startRecognitionTimers(session);
        }

        // await COMPLETE result from recognizer
        synchronized (recoCompAgnt) {
            // The check is made under the same lock that handleEvent and stopRecognizer notify on,
            // so a result stored before this point is seen instead of waited for.
            if (recoCompAgnt[0] == null) {
                try {
                    recoCompAgnt.wait(Settings.getAsLongDurationValue("com.ibm.voice.server.vc.rspcomp"));
                } catch (InterruptedException ie) {
                    if (recoCompAgnt[0] == null) {
                        MRCPContext.LOGGER.exception(sid, 2L, className, methodName, ie);
                    }
                }
            }
        }

        // Runs even after a timed-out wait; an empty slot then becomes ServiceStateError.
        processRecoResult();

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Delivers the stored outcome. GrammarEvent id 1 goes to the listener of the matched grammar.
     * Id 2 goes to that listener if an utterance exists, otherwise to the global rejection
     * listener. Ids 3 and 4 go to the global listener. DTMFEvent id 1 goes to the grammar's
     * listener, and ids 2 and 3 to the global listener.
     */
    private void processRecoResult() {
        String methodName = "processRecoResult";
        MRCPContext.TRACER.entry(sid, className, methodName, recoCompAgnt);

        if (recoCompAgnt[0] == null) {
            throw new ServiceStateError("Missing result from recognition process");
        }

        // Classes are compared exactly, so a subclass of GrammarEvent would fall to the error
        // branch.
        if (recoCompAgnt[0].getClass() == GrammarEvent.class) {
            GrammarEvent ge = (GrammarEvent) recoCompAgnt[0];
            GrammarListener gl = null;

            switch (ge.getId()) {
                case 1:
                    gl = ((GrammarListener) ((GrammarKey) ge.getSource()).listener);
                    break;
                case 2:
                    if (ge.getUtterance() != null) {
                        gl = ((GrammarListener) ((GrammarKey) ge.getSource()).listener);
                    } else {
                        gl = ((GrammarListener) globalRejectL);
                    }
                    break;
                case 3:
                    // FALL-THROUGH
                case 4:
                    gl = ((GrammarListener) globalRejectL);
                    break;
            }

            gl.speechInput(ge);
        } else if (recoCompAgnt[0].getClass() != DTMFEvent.class) {
            // Any other object in the slot is an error placed by handleEvent and is thrown to the
            // caller.
            throw (ServiceStateError) recoCompAgnt[0];
        } else {
            DTMFEvent de = (DTMFEvent) recoCompAgnt[0];
            DTMFListener dl = null;

            switch (de.getId()) {
                case 1:
                    dl = ((DTMFListener) ((GrammarKey) de.getSource()).listener);
                    break;
                case 2:
                    // FALL-THROUGH
                case 3:
                    dl = ((DTMFListener) this.globalRejectL);
                    break;
            }

            dl.dtmfInput(de);
        }

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Runs a recording turn. Caller media is redirected to the recorder, DTMF termination and the
     * no-input timeout are applied, and the optional beep is queued and played. The recorder then
     * starts under the recorderAgent lock. The outcome goes to the recording's AudListener; when
     * DTMF termination is on and the stored key differs from (char) 0x80, a DTMF event also goes
     * to the global rejection listener.
     */
    private void record() throws ServiceUnavailableException {
        boolean isMaxtimeReached = false;
        int ev_id = 5;
        AudEvent audEvent = null;
        String methodName = "record";
        URI inviteTo = recorder.getMediaInputURI();
        boolean isDTMFterm = getPropertyAsBoolean("dtmfterm");
        MRCPContext.TRACER.entry(sid, className, methodName, inviteTo);

        // Media is redirected before the beep plays, so the beep goes out while the recorder
        // already receives.
        reInvite(inviteTo);

        recorder.setDTMFterm(isDTMFterm);
        // The timeout property must be a plain integer string; anything else makes parseInt throw
        // NumberFormatException.
        recorder.setNoInputTimeout(Integer.parseInt(getProperty("timeout")));

        if (recorder.doABeep()) {
            // ByteArrayInputStream.reset rewinds to the mark, which is position 0 unless marked,
            // so each turn plays the whole beep.
            beep.reset();
            qAudio(Media.BEEP_RESOURCE_NAMES[codec], NO_INTEREST_BEEP_LISTENER, Output.BARGEIN_NONE, beep);
        }

        waitForOutput();

        synchronized (recorderAgent) {
            try {
                // Waits up to 1000 ms before starting; a notify on the agent ends this early.
                recorderAgent.wait(1000);

                MRCPContext.TRACER.trace(sid, 16L, className, methodName, "Starting Recorder");

                recorder.start(); // record has begun
                recorderAgent.wait(recorder.getMaxtime()); // until maxtime has been reached

                // If the recorder is still recording with nothing recorded after maxtime, it is
                // stopped and maxtime is flagged as reached. The thread then waits up to rspcomp
                // more for it to finish.
                if (recorder.getState() == RTPRecorder.STATE_RECORDING) {
                    if (recorderAgent.size == 0) {
                        recorder.stop();
                        isMaxtimeReached = true;
                        recorderAgent.wait(Settings.getAsLongDurationValue("com.ibm.voice.server.vc.rspcomp")); // maxtime + timeout
                    }
                }
            } catch (InterruptedException ie) {
                // An interrupt marks the turn as cancelled and stops the recorder.
                ev_id = 6; // record cancelled
                recorder.stop();
            }
        }

        // No-input overrides both the normal id 5 and the cancelled id 6.
        if (recorderAgent.noinput) {
            ev_id = 7;
        }

        // The audio service cached under the null locale serves as the event source.
        audEvent = new AudEvent(get(1, null), ev_id, recorder.getURI(), new RecordInfo(
                recorderAgent.duration, recorderAgent.size, isMaxtimeReached));
        recorder.getAudListener().audioEvent(audEvent);

        if (isDTMFterm && (recorderAgent.dtmfterm != (char) 0x80)) {
            // A GrammarKey with contentID 999, mode 0 and weight 1.0 exists only to be the source
            // of this DTMF event.
            GrammarKey gk = new GrammarKey(999, 0, null, null, null, null, 1.0f);
            DTMFEvent de = new DTMFEvent(gk, 1, Character.toString(recorderAgent.dtmfterm), null);
            ((DTMFListener) globalRejectL).dtmfInput(de);
        }

        MRCPContext.TRACER.exit(sid, className, methodName, audEvent);
    }

    /**
     * Creates the recording directory and a recorder on the shared RTP socket, using the payload
     * types and codec taken from the call's media URI. It also loads the beep for that codec. An
     * IOException becomes ServiceException.
     */
    private void setUpRecorder() throws ServiceStateError, ServiceException {
        String methodName = "setUpRecorder";
        MRCPContext.TRACER.entry(sid, className, methodName, recordingDB);

        try {
            createRecordingDB();
            recorderAgent = new RecorderListener(sid);
            // audioCsocket comes from createAudioControl; the player and recorder share that
            // socket.
            recorder = new RTPRecorder(getName(), audioCsocket);
            recorder.setRecordingDB(recordingDB);
            recorder.setRTPRecorderListener(recorderAgent);
            recorder.setCNPayloadType(cnPayloadType);
            recorder.setDTMFPayloadType(dtmfPayloadType);
            recorder.setCodec(codec);

            beep = new ByteArrayInputStream(Media.getBeep(codec));
        } catch (IOException ioe) {
            throw new ServiceException(ioe.getMessage());
        }

        MRCPContext.TRACER.exit(sid, className, methodName, recorder);
    }

    /**
     * Strips the "ibmvar:savewave:" prefix and the trailing "?<media type>" that processWaveform
     * appended, then turns the rest into a file. The file is opened only if it exists and sits
     * directly in the recording directory; otherwise FileNotFoundException is thrown.
     */
    private InputStream getSaveWaveRecording(String uri) throws FileNotFoundException {
        String methodName = "getSaveWaveRecording";
        InputStream is = null;
        int queryPos = uri.lastIndexOf('?');
        // Example: "ibmvar:savewave:file:/cache/x/savewave12.3?<type>" gives
        // "file:/cache/x/savewave12.3". lastIndexOf finds the final '?'.
        String fileURI = uri.substring(IBMSAVEWAVEURI.length(), queryPos);
        File f = null;

        MRCPContext.TRACER.entry(sid, className, methodName, uri);

        f = new File(URI.create(fileURI));

        if (f.exists() && isInRecordingDB(f)) {
            is = new FileInputStream(f);
        } else {
            throw new FileNotFoundException("No waveform matching uri:" + uri);
        }

        MRCPContext.TRACER.exit(sid, className, methodName, f);

        return is;
    }

    /**
     * Compares canonical paths, so "..", symbolic links and subdirectories cannot make a file
     * outside the directory match. It returns false when no directory exists or canonicalization
     * fails.
     */
    private boolean isInRecordingDB(File f) {
        if (recordingDB == null) {
            return false;
        }

        try {
            File parent = f.getCanonicalFile().getParentFile();

            // Only direct children count; a file in recordingDB/sub is rejected.
            return (parent != null) && parent.equals(recordingDB.getCanonicalFile());
        } catch (IOException ioe) {
            return false;
        }
    }

    private void stopOutput() {
        String methodName = "stopOutput";
        MRCPContext.TRACER.entry(sid, className, methodName);

        oqControl.stop();

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Stops the recorder if there is one. If any grammar is defined, it sends STOP to the
     * recognizer of the newest grammar's locale, which also posts a stop result to any waiting
     * recognize.
     */
    private void stopInput() {
        String methodName = "stopInput";
        MRCPContext.TRACER.entry(sid, className, methodName);

        if (recorder != null) {
            recorder.stop();
        }

        // Without grammars no recognizer session is assumed, so no STOP is sent.
        if (!grammarStack.isEmpty()) {
            stopRecognizer(((GrammarKey) grammarStack.get(grammarStack.size() - 1)).locale);
        }

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Sends STOP on the synthesizer session. Failures are only logged, so barge-in and stop
     * handling continue.
     */
    private void stopSynthesizer(Locale locale) {
        StringBuffer sb = new StringBuffer(64);
        Message request = MessageFactory.createMessage();
        Message response = null;
        Session session = null;
        String methodName = "stopSynthesizer";
        MRCPContext.TRACER.entry(sid, className, methodName, locale);

        try {
            session = getSession(0, locale);
            sb.append("STOP").append(' ').append(mrcpRID++).append(' ').append("MRCP/1.0");
            request.setStartLine(sb.toString(), false);
            request.setHeader("logging-tag", getName());

            response = session.send(0, request);

            // A status above 400 is only logged; nothing is thrown.
            if ((response != null) && (getStatusCode(response.getStartLine()) > 400)) {
                MRCPContext.LOGGER.textMessage(sid, 2L, className, methodName, "Failed TTS stop request:",
                        response);
            }
        } catch (SessionException se) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, se);
        } catch (IllegalArgumentException iae) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, iae);
        } catch (UnknownHostException uhe) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, uhe);
        } catch (IOException ioe) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, ioe);
        } catch (ParseException pe) {
            MRCPContext.LOGGER.exception(sid, 2L, className, methodName, pe);
        }

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Sends STOP to the recognizer and then posts GrammarEvent id 3 to the shared slot. A
     * recognize waiting there wakes with a stop result for the global rejection listener. Failures
     * are only logged, and in that case no result is posted.
     */
    private void stopRecognizer(Locale locale) {
        StringBuffer sb = new StringBuffer(64);
        Message request = MessageFactory.createMessage();
        Message response = null;
        Session session = null;
        String methodName = "stopRecognizer";
        MRCPContext.TRACER.entry(sid, className, methodName, locale);

        try {
            session = getSession(1, locale);
            sb.append("STOP").append(' ').append(mrcpRID++).append(' ').append("MRCP/1.0");
            request.setStartLine(sb.toString(), false);
            request.setHeader("logging-tag", getName());

            // Sending under the slot's lock keeps this STOP from interleaving with the locked send
            // in startRecognition.
            synchronized (recoCompAgnt) {
                response = session.send(1, request);

                if ((response != null) && (getStatusCode(response.getStartLine()) > 400)) {
                    MRCPContext.LOGGER.textMessage(sid, 2L, className, methodName, "Failed ASR stop request:",
                            response);
                }

                // Replaces whatever result the slot already held.
                recoCompAgnt[0] = makeRecoEvent(3);

                recoCompAgnt.notify();
            }
        } catch (SessionException se) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, se);
        } catch (IllegalArgumentException iae) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, iae);
        } catch (UnknownHostException uhe) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, uhe);
        } catch (IOException ioe) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, ioe);
        } catch (ParseException pe) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, pe);
        }

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Starts the no-input timers of a recognition begun during a prompt, on the same session.
     * Failures and a null reply are only logged, so the turn continues.
     */
    private void startRecognitionTimers(Session session) {
        Message request = MessageFactory.createMessage();
        Message response = null;
        StringBuffer sb = new StringBuffer(64);
        String methodName = "startRecognitionTimers";
        MRCPContext.TRACER.entry(sid, className, methodName, session);

        try {
            sb.append("RECOGNITION-START-TIMERS").append(' ').append(mrcpRID++).append(' ').append("MRCP/1.0");
            request.setStartLine(sb.toString(), false);
            request.setHeader("logging-tag", getName());

            response = session.send(1, request);

            if (response == null) {
                MRCPContext.LOGGER.textMessage(sid, 4L, className, methodName, "Missing response:", response);
            }
        } catch (SessionException se) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, se);
        } catch (IllegalArgumentException iae) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, iae);
        } catch (ParseException pe) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, pe);
        }

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Starts recognition on the session of the newest grammar's locale and redirects caller media
     * to that session's recognition sink. It then sends RECOGNIZE with recognizer properties,
     * vendor parameters and the active grammar ids. It returns the session, or null when a result
     * was already waiting. It is called from recognize and, during a prompt, from
     * BargeinRecoListener.
     */
    private Session startRecognition(String inputMode, Boolean startTimers) throws SessionException,
            IllegalArgumentException, UnknownHostException, IOException, ParseException {
        StringBuffer sb = new StringBuffer(64);
        Message request = MessageFactory.createMessage();
        Message response = null;
        Session session = null;
        int gCount = grammarStack.size();
        GrammarKey gk = null;
        GrammarKey turnLang = null;
        byte[] gListAsBytes = null;
        // Index 0 means voice and index 1 means dtmf, and GrammarKey.mode indexes this array, so
        // modes must be 0 or 1. The test is by substring: "dtmf voice" enables both modes.
        boolean[] enabledModes = { inputMode.indexOf("voice") > -1, inputMode.indexOf("dtmf") > -1 } ;

        String methodName = "startRecognition";
        MRCPContext.TRACER.entry(sid, className, methodName, startTimers);

        // The slot is cleared before sending, so a result found later belongs to this recognition.
        recoCompAgnt[0] = null; // clear prior result

        // With an empty grammarStack, get(-1) throws IndexOutOfBoundsException.
        turnLang = ((GrammarKey) grammarStack.get(gCount - 1));
        session = getSession(1, turnLang.locale);

        // reInvite compares references, so a session that returns the same URI object causes no
        // media redirect.
        reInvite(session.getRecoMediaSinkURI());

        sb.append("RECOGNIZE").append(' ').append(mrcpRID++).append(' ').append("MRCP/1.0");
        request.setStartLine(sb.toString(), false);

        sb.setLength(0);
        sb.append(MRCPMessages.URILIST_MIME_TYPE).append("; ").append("charset=").append(Settings.get("com.ibm.voice.server.vc.charset"));
        request.setHeader("content-type", sb.toString());
        request.setHeader("speech-language", turnLang.xmlLang);
        request.setHeader("sensitivity-level", pMap("sensitivity-level"));
        request.setHeader("speed-vs-accuracy", pMap("speed-vs-accuracy"));
        request.setHeader("n-best-list-length", pMap("n-best-list-length"));
        request.setHeader("no-input-timeout", pMap("no-input-timeout"));
        request.setHeader("recognition-timeout", pMap("recognition-timeout"));
        request.setHeader("save-waveform", pMap("save-waveform"));
        request.setHeader("speech-complete-timeout", pMap("speech-complete-timeout"));
        request.setHeader("speech-incomplete-timeout", pMap("speech-incomplete-timeout"));
        request.setHeader("dtmf-interdigit-timeout", pMap("dtmf-interdigit-timeout"));
        request.setHeader("dtmf-term-char", pMap("dtmf-term-char"));
        request.setHeader("dtmf-term-timeout", pMap("dtmf-term-timeout"));
        request.setHeader("confidence-threshold", pMap("confidence-threshold"));
        request.setHeader("accept-charset", Settings.get("com.ibm.voice.server.vc.charset"));
        // "false" when started during a prompt, so the server holds the timers until
        // RECOGNITION-START-TIMERS; "true" otherwise.
        request.setHeader("recognizer-start-timers", startTimers.toString());
        request.setHeader("logging-tag", getName());

        // Example: {a=1, b=2} becomes a="1"; b="2", in the map's key order.
        if ((vendorProps != null) && !vendorProps.isEmpty()) {
            String names[] = new String[vendorProps.size()];

            vendorProps.keySet().toArray(names);

            sb.setLength(0);
            for (int i = 0; i < names.length; i++) {
                sb.append(names[i]).append('=').append('"').append(vendorProps.get(names[i])).append('"');
                if ((i + 1) < names.length) sb.append("; ");
            }
            request.setHeader("vendor-specific-parameters", sb.toString());
        }

        // body: content ids of the active grammars, newest first
        sb.setLength(0);
        for (int i = gCount - 1; i > -1; i--) {
            gk = (GrammarKey) grammarStack.get(i);

            // Example: a stack [g1, g2, g3] with g2 disabled gives the body "id3\nid1\n". A
            // grammar whose mode is not enabled for this turn is left out.
            if (gk.isActive && enabledModes[gk.mode]) {
                sb.append(gk.contentID).append('\n');
            }
        }

        gListAsBytes = sb.toString().getBytes(Settings.get("com.ibm.voice.server.vc.charset"));

        request.setHeader("content-length", Integer.toString(gListAsBytes.length));
        request.setBody(gListAsBytes);

        synchronized (recoCompAgnt) {
            // A result posted after the slot was cleared, such as the one stopRecognizer posts, is
            // delivered here. RECOGNIZE is then not sent, and null is returned.
            if (recoCompAgnt[0] != null) {
                processRecoResult();
                return null;
            }

            response = session.send(1, request);

            if (response == null) {
                throw new ServiceStateError("Missing Server Response for RECOGNIZE");
            }

            // 407 to 409 map to UnsupportedLanguageError here, whereas addGrammar treats them as
            // grammar errors.
            switch (getStatusCode(response.getStartLine())) {
                case 200:
                    break;
                case 401:
                case 402:
                case 403:
                case 404:
                case 405:
                case 406:
                    throw new ServiceStateError(response.getStartLine());
                case 407:
                    // FALL-THROUGH
                case 408:
                    // FALL-THROUGH
                case 409:
                    throw new UnsupportedLanguageError(response.getStartLine());
                default:
                    throw new ServiceStateError(response.getStartLine());
            }
        }

        MRCPContext.TRACER.exit(sid, className, methodName);

        return session;
    }

    /**
     * Parses the NLSML body. The first interpretation is the best guess, and its grammar id
     * selects the source key, searching from newest to oldest. Voice input, mode 1, gives a
     * GrammarEvent with the n-best arrays; any other mode gives a DTMFEvent from the first result.
     * A parse failure is only logged, and null is returned.
     */
    private final EventObject makeRecoEvent(Message msg) {
        Object o = null;
        ByteArrayInputStream nlsml = new ByteArrayInputStream(msg.getBody());
        String methodName = "makeRecoEvent";
        MRCPContext.TRACER.entry(sid, className, methodName);

        try {
            NLSMLInterpretation[] results = nlsmlProcessor.process(nlsml);
            // With no interpretations, results[0] throws ArrayIndexOutOfBoundsException.
            NLSMLInput bestGuess = results[0].getInput();
            int mode = bestGuess.getMode();
            String contentID = results[0].getGrammar();

            GrammarKey source = null;
            // If no content id matches, the loop ends on index 0, so the oldest grammar becomes
            // the source.
            for (int i = grammarStack.size() - 1; i > -1; i--) {
                source = (GrammarKey) grammarStack.get(i);
                if (source.contentID.equals(contentID)) break;
            }

            if (mode == 1) { // voice input
                String utterance[] = new String[results.length];
                float confidenceLevel[] = new float[results.length];
                String siScript[] = new String[results.length];
                String waveformURL = msg.getHeader("waveform-url");

                for (int i = 0; i < results.length; i++) {
                    utterance[i] = results[i].getInput().getContent();
                    confidenceLevel[i] = results[i].getInput().getConfidence();
                    // Example: the semantic "{a:1}" becomes "function evalSI () { var si = {a:1};
                    // return si;}; evalSI ();", so evaluating the script yields the value.
                    siScript[i] = makeEcmaScript(results[i].getSemantic());
                }

                // Event id 2 for a nomatch best guess and 1 otherwise; processRecoResult routes
                // the two ids differently.
                o = new GrammarEvent(source, bestGuess.isNomatch() ? 2 : 1,
                        utterance, confidenceLevel, siScript);
                if ((waveformURL != null) && !waveformURL.equals("")) {
                    processWaveform(waveformURL, (GrammarEvent) o);
                }
            } else {
                o = new DTMFEvent(source, 1, bestGuess.getContent(), makeEcmaScript(results[0]
                        .getSemantic()));
            }
        } catch (NLSMLException nlsmle) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, nlsmle);
        }

        MRCPContext.TRACER.exit(sid, className, methodName, o);

        return (EventObject) o;
    }

    private final EventObject makeRecoEvent(int id) {
        EventObject eo = null;
        String methodName = "makeRecoEvent(id)";
        MRCPContext.TRACER.entry(sid, className, methodName);

        eo = new GrammarEvent(id);

        MRCPContext.TRACER.exit(sid, className, methodName);

        return eo;
    }

    /**
     * Fetches the waveform saved by the server through the control service's resource resolver. It
     * converts the audio from the call codec to the chosen media type and writes it as a
     * "savewave" temp file in the recording directory. Size, duration and a savewave URI are then
     * set on the event. Any failure is only logged, and the event keeps no audio data.
     */
    private final void processWaveform(String waveformURL, GrammarEvent ge) {
        String methodName = "processWaveForm";
        MRCPContext.TRACER.entry(sid, className, methodName);
        InputStream is = null;
        OutputStream os = null;

        try {
            CtrlServiceImpl ctrl = (CtrlServiceImpl) get(4, null);
            String uttType = getProperty("recordutterancetype");
            // The "recordutterancetype" property wins; if it is null, the configured record media
            // type is used.
            int mediaType = Media.isSupportedMediaType((uttType != null) ? uttType
                    : Settings.get("com.ibm.voice.server.vc.vxml.record.mediatype"));
            is = ctrl.rr.resolveResource(null, waveformURL, "audio/*", null, new Hashtable(9));
            // The suffix is the numeric media type, such as ".3". The directory must exist, which
            // createRecognizer ensures.
            File recording = File.createTempFile("savewave", new StringBuffer(".").append(mediaType).toString(),
                    recordingDB);
            os = Media.filterAudio(new BufferedOutputStream(new FileOutputStream(recording)), codec,
                    mediaType);
            // The buffer holds at least 1024 bytes, or more when available() reports more.
            byte[] buffer = new byte[Math.max(is.available(), 1024)];
            int bytesRead = -1;

            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }

            is.close();
            is = null;
            os.close();
            os = null;

            // Duration is the file length divided by 8: a 16000-byte file gives 2000.
            ge.setAudioDuration(new Integer((int)(recording.length()/8)));
            ge.setAudioSize(new Integer((int)recording.length()));
            // The savewave prefix, the file URI, "?" and the media type name; getSaveWaveRecording
            // reverses this.
            ge.setAudioURI(new StringBuffer(IBMSAVEWAVEURI).append(recording.toURI().toString()).append("?").append(
                    Media.MEDIATYPE_LIST[mediaType]).toString());
        } catch (ServiceUnavailableException sue) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, sue);
        } catch (ResourceException re) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, re);
        } catch (FileNotFoundException fnfe) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, fnfe);
        } catch (IOException ioe) {
            MRCPContext.LOGGER.exception(sid, 4L, className, methodName, ioe);
        } finally {
            // Only set after a failure; the streams were closed and cleared otherwise.
            if (is != null) try { is.close(); } catch (IOException e) {}
            if (os != null) try { os.close(); } catch (IOException e) {}
        }

        MRCPContext.TRACER.exit(sid, className, methodName, ge);
    }

    /**
     * Creates the directory at most once per session: the recordcache setting followed by the
     * value OSIDP derives from the session name. A failure to create it is only logged, and
     * recordingDB stays set.
     */
    private final void createRecordingDB() {
        String methodName = "createRecordingDB";
        MRCPContext.TRACER.entry(sid, className, methodName);

        if (recordingDB == null) {
            recordingDB = new java.io.File(new StringBuffer(String.valueOf(Settings.get("com.ibm.voice.server.vc.recordcache")))
                    .append(MRCPContext.OSIDP(getName())).toString());

            // An existing directory is reused; mkdirs also creates missing parents.
            if (!recordingDB.isDirectory() && !recordingDB.mkdirs()) {
                String msg = "Unable to create recording dir:" + recordingDB.getAbsolutePath();

                MRCPContext.LOGGER.textMessage(sid, 4L, className, methodName, msg);
            }
        }

        MRCPContext.TRACER.exit(sid, className, methodName, recordingDB);
    }

    /**
     * Boolean.getBoolean reads a system property, true only for "true" in any letter case. When it
     * is true, the files stay and recordingDB keeps its value.
     */
    private final void destroyRecordingDB() {
        String methodName = "destroyRecordingDB";
        MRCPContext.TRACER.entry(sid, className, methodName, recordingDB);

        if (Boolean.getBoolean("com.ibm.voice.server.vc.saveRecordings"))
            return;

        if (recordingDB != null) {
            File[] records = recordingDB.listFiles();

            if (records != null) {
                // Deletes one level only; File.delete fails on a non-empty subdirectory, and the
                // directory delete below then fails too.
                for (int i = 0; i < records.length; i++) {
                    records[i].delete();
                }
            }

            recordingDB.delete();
            recordingDB = null;
        }

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Asks call control to send caller media to the new destination, skipping the request when the
     * destination is unchanged.
     */
    private void reInvite(URI reinviteDestination) {
        String methodName = "reInvite";
        MRCPContext.TRACER.entry(sid, className, methodName, reinviteDestination);

        // Reference comparison: equal but distinct URI objects still trigger a redirect.
        if (reinviteDestination != currMediaSink) {
            currMediaSink = reinviteDestination;
            ccm.setMediaInputURI(currMediaSink);
        }

        MRCPContext.TRACER.exit(sid, className, methodName);
    }

    /**
     * Wraps a semantic result in a self-evaluating script; see the example in makeRecoEvent.
     */
    private String makeEcmaScript(String semantic) {
        StringBuffer ecmaScript = new StringBuffer(ECMA_FUNC_PROLOGUE);

        ecmaScript.append(semantic);
        ecmaScript.append(ECMA_FUNC_EPILOGUE);

        return ecmaScript.toString();
    }
    
    /**
     * Starts barge-in recognition during a prompt. Recognition starts when a bargeinable item is
     * selected while nothing earlier is pending, or when an earlier item completes and the next
     * pending item is bargeinable. A failure is kept rather than thrown, so the output flush
     * continues, and recognize reads the state afterwards.
     */
    final class BargeinRecoListener implements OutputListener {
        // fields
        private boolean isRecoRunning;
        private String inputMode;
        private Throwable throwable;
        private Session session;
        /**
         * Items that have been selected but not completed, in selection order.
         */
        private ArrayList pendingOutput = new ArrayList(9);

        // constructor
        BargeinRecoListener() {
            // Starts with the same reset that each turn applies.
            setInputMode(null);
        }

        // methods
        BargeinRecoListener setInputMode(String inputMode) {
            // Resets all per-turn state; the method returns this so recognize can pass it straight
            // to waitForOutput.
            this.inputMode = inputMode;
            isRecoRunning = false;
            throwable = null;
            session = null;
            pendingOutput.clear();

            return this;
        }

        /**
         * True once a start attempt failed during the flush.
         */
        boolean isRecognitionFailed() {
            if (throwable != null) {
                return true;
            } else {
                return false;
            }
        }

        boolean isRecognitionStarted() {
            return isRecoRunning;
        }

        Session getRecognitionSession() {
            return session;
        }

        Throwable getRecognitionFailure() {
            return throwable;
        }

        /**
         * Rethrows the stored failure under its declared type, choosing by exact class. A subclass
         * such as FileNotFoundException does not equal IOException.class and is wrapped in a
         * SessionException.
         */
        void throwRecognitionFailure() throws SessionException, ParseException, IllegalArgumentException,
        UnknownHostException, IOException, ServiceStateError {
            if (throwable == null) {
                return;
            } else if (throwable.getClass() == SessionException.class) {
                throw (SessionException) throwable;
            } else if (throwable.getClass() == ParseException.class) {
                throw (ParseException) throwable;
            } else if (throwable.getClass() == IllegalArgumentException.class) {
                throw (IllegalArgumentException) throwable;
            } else if (throwable.getClass() == UnknownHostException.class) {
                throw (UnknownHostException) throwable;
            } else if (throwable.getClass() == IOException.class) {
                throw (IOException) throwable;
            } else if (throwable.getClass() == ServiceStateError.class) {
                throw (ServiceStateError) throwable;
            } else {
                throw new SessionException(throwable);
            }
        }

        public void outputSelected(Output o) {
            String methodName = "outputSelected";
            MRCPContext.TRACER.entry(sid, className, methodName, o);

            // Recognition does not start while an earlier item is pending, so barge-in stays off
            // behind a non-bargeinable prompt. Example: for [non-bargeinable A, bargeinable B],
            // selecting A or B starts nothing; when A completes, B heads the list and recognition
            // starts.
            if (o.isBargeinable() && !isRecoRunning && pendingOutput.isEmpty()) {
                try {
                    // Timers stay off; recognize sends RECOGNITION-START-TIMERS after the output
                    // ends.
                    session = startRecognition(inputMode, Boolean.FALSE);
                    isRecoRunning = true;
                } catch (Exception e) {
                    // The failure is kept for throwRecognitionFailure; isRecoRunning stays false.
                    throwable = e;
                }
            }

            pendingOutput.add(o);

            MRCPContext.TRACER.exit(sid, className, methodName);
        }

        /**
         * Queueing does not change barge-in state.
         */
        public void outputQueued(Output o) {
        }

        public void outputCompleted(Output o) {
            String methodName = "outputCompleted";
            MRCPContext.TRACER.entry(sid, className, methodName, o);

            pendingOutput.remove(o);

            // After a completion, recognition may start if it has not yet and the new head of the
            // pending list is bargeinable.
            if (!isRecoRunning && !pendingOutput.isEmpty()) {
                o = (Output) pendingOutput.get(0);

                if (o.isBargeinable()) {
                    try {
                        session = startRecognition(inputMode, Boolean.FALSE);
                        isRecoRunning = true;
                    } catch (Exception e) {
                        throwable = e;
                    }
                }
            }

            MRCPContext.TRACER.exit(sid, className, methodName);
        }

        /**
         * Trace text; the session is not included.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer("[BargeinRecoListener ");

            sb.append("(isRecoRunning=").append(isRecoRunning).append(") ");
            sb.append("(throwable=").append(throwable).append(") ");
            sb.append("(inputMode=").append(inputMode).append(") ");
            sb.append("(pendingOutput=").append(pendingOutput).append(") ");

            return sb.toString();
        }
    }

    // fields
    private static final AudListener NO_INTEREST_BEEP_LISTENER = new AudListener() {

        // Beep playback events are discarded.
        public void audioEvent(AudEvent event) {
        }

    };

    /**
     * Ignores every callback, so a flush made with it starts no recognition.
     */
    private static final OutputListener OUTPUT_ONLY_LISTENER = new OutputListener() {

        public void outputSelected(Output o) {
        }

        public void outputQueued(Output o) {
        }

        public void outputCompleted(Output o) {
        }

        public String toString() {
            return "OutputOnlyListener";
        }

    };

    static final String IBMVAR = "ibmvar:";

    private static final String className = "MRCPPlatform";
    private static final String ECMA_FUNC_PROLOGUE = "function evalSI () { var si = ";
    private static final String ECMA_FUNC_EPILOGUE = "; return si;}; evalSI ();";
    private static final String SAVEWAVE = "savewave";
    /**
     * The prefix "ibmvar:savewave:" that marks URIs of waveforms saved by processWaveform.
     */
    private static final String IBMSAVEWAVEURI = IBMVAR + SAVEWAVE + ':'; 

    /**
     * Set in _setCallControlManager; disconnect, reInvite and setHangupListener use it.
     */
    protected CallControlManager ccm;
    protected Map exitValue;
    protected Map cntrConfig;
    /**
     * Holds the queued output between the q* calls and waitForOutput.
     */
    protected OutputQueueController oqControl;
    /**
     * Grammars accepted by the server, from oldest to newest.
     */
    protected ArrayList grammarStack;
    /**
     * Latest recognition outcome in element 0: a GrammarEvent, a DTMFEvent, an error or null. The
     * array itself is the monitor shared with the recognition waiter.
     */
    protected Object[] recoCompAgnt;

    /**
     * Codec index shared by the player, the recorder, the beep and waveform conversion; it can be
     * overridden by the "codec" query parameter.
     */
    private int codec;
    private int cnPayloadType;
    private int dtmfPayloadType;
    /**
     * One locale-to-service map per service type, filled lazily by get.
     */
    private HashMap[] servicesByProviderType = null;
    private URI mediaOutputURI;
    /**
     * Name of the last SPEECH-MARKER in the current flush, or null.
     */
    private String markerName;
    /**
     * Arrival time of the marker; the finally block of waitForOutput turns it into elapsed
     * milliseconds.
     */
    private long markerTime;
    /**
     * RTP socket shared by the player and the recorder.
     */
    private DatagramSocket audioCsocket;
    private RTPPlayer player;
    private RTPRecorder recorder;
    private DisconnectListener hangupListenr;
    /**
     * Beep audio for the current codec, rewound before each record turn.
     */
    private ByteArrayInputStream beep;
    /**
     * Recorder callback object; record waits on it and reads its size, duration, noinput and
     * dtmfterm values.
     */
    private RecorderListener recorderAgent;
    /**
     * Request id counter for STOP, DEFINE-GRAMMAR, RECOGNITION-START-TIMERS and RECOGNIZE; _reset
     * sets it back to 0.
     */
    private int mrcpRID;
    private EventListener globalRejectL;
    private NLSMLProcessor nlsmlProcessor;
    /**
     * Per-session directory for recordings and saved waveforms, or null when none exists.
     */
    private File recordingDB;
    private BargeinRecoListener bargeinListnr;
    /**
     * Last destination sent to call control through reInvite.
     */
    private URI currMediaSink;
    /**
     * True from _setCallControlManager until a hangup or _reset.
     */
    private boolean isCallConnected;
}
