package com.ibm.voice.server.vc.core;

import com.ibm.vxi.srvc.NoResourceError;
import com.ibm.vxi.srvc.ServiceException;
import com.ibm.vxi.srvc.ServiceStateError;
import com.ibm.vxi.srvc.UnsupportedLanguageError;
import com.ibm.vxi.srvc.aud.AudFormatException;
import com.ibm.vxi.srvc.aud.AudListener;
import com.ibm.vxi.srvc.ctrl.CtrlService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;

final class CtrlServiceImpl extends BaseService implements CtrlService
{
	
	/**
	 * Set only after createAudioControl returns. If creation fails, this stays false and the next
	 * asyncPlay tries again.
	 */
	private boolean isAudioControlCreated = false;
	
    protected CtrlServiceImpl(MRCPPlatform mrcpPlat, Locale locale)
    {
			super(mrcpPlat,locale);
    }

    /**
     * Wait for input.  Synchronous.
     * 
     * @exception ServiceStateError
     *            when an operation is invoked in an invalid state.
     * @exception UnsupportedLanguageError
     *            when the requested language is not supported.
     * @exception NoResourceError
     *            when the required resources are unavailable.
     */
    public void waitForInput() throws ServiceStateError,
        UnsupportedLanguageError, NoResourceError
    {
    	// Blocks until the platform finishes waiting for input.
    	mrcpPlat.waitForInput();
    }
    
    /**
     * Wait for output.  Synchronous.
     * 
     * @exception ServiceStateError
     *            when an operation is invoked in an invalid state.
     * @exception UnsupportedLanguageError
     *            when the requested language is not supported.
     * @exception NoResourceError
     *            when the required resources are unavailable.
     */
    public void waitForOutput() throws ServiceStateError,
        UnsupportedLanguageError, NoResourceError
    {
    	// Blocks until the platform finishes waiting for output.
    	mrcpPlat.waitForOutput();
    }
    
    /**
     * Asynchronously queue output audio.  The audio is queued for output
     * using the current output destination, ctrl service queuing policy 
     * and audio control policy.
     * 
     * @param base Used to form a complete absolute URI
     * 
     * @param uri The URI of the audio source to queue.
     * (may be relative to base, in which case base 
     * must be prefixed)
     * 
     * @param listener  The listener to notify as audio is played.
     * 
     * @param params Optional data needed by the ctrl service 
     * when resolving a media source. Also may contain data 
     * such as HTTP parameters to set.
     * 
     * @exception ServiceStateError
     * when an operation is invoked in an invalid state.
     *            
     * @exception ServiceException
     * when any other exception occurs, 
     * such as an IO error, or the media source cannot be resolved
     * 
     * @exception AudFormatException
     * when there is a mismatch between the audio format of 
     * the source media and a non-pass through aud service output.
     */
    public void asyncPlay(String base, String uri, AudListener listener,
        Hashtable params) throws ServiceStateError,
        ServiceException, AudFormatException
    {
    	// The resource is resolved before the try block. Resolution failures therefore propagate
    	// unwrapped, and the audio control is not created for a uri that cannot be resolved.
    	InputStream is = rr.resolveResource(base, uri, "audio/*", params, null);
    	try
    	{
    		if(!isAudioControlCreated)
    		{
    			mrcpPlat.createAudioControl();
    			isAudioControlCreated = true;
    		}
      	 	// Queued with priority 0, using the resolved stream, which the player then closes.
      	 	mrcpPlat.qAudio(uri, listener, Output.BARGEIN_NONE, is);
      	 	is = null;
    	}
    	catch(IllegalArgumentException iae)
    	{
    		// Only the message is kept; the original IllegalArgumentException is not attached as
    		// the cause.
    		throw new ServiceException(iae.getMessage());
    	}
    	finally
    	{
    		// is is only still set when it was not queued.
    		if (is != null) try { is.close(); } catch (IOException e) {}
    	}
    }
    
    /**
     * Asynchronously stop output. This stops the output of
     * outstanding audio immediately.
     * 
     * @exception ServiceStateError
     *            when an operation is invoked in an invalid state.
     */
    public void stopAsyncPlay() throws ServiceStateError
    {
        // Stops all outstanding audio on the platform, not just the latest asyncPlay.
        mrcpPlat.cancel();
    }

    /**
     * Reset the queue of media sources waiting to be played.  This 
     * method does not reset the state of the current media source.
     * 
     * @exception ServiceStateError
     *            when an operation is invoked in an invalid state.
     */
    public void resetOutputQ() throws ServiceStateError
    {
    		//not implemented
    }

}
