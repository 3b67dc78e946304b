/*
 * Adapts the telephony service to an MRCP platform: most calls go straight to mrcpPlat, while
 * connect, transfer, listening and media URIs are answered locally without any platform call.
 * addGrammar carries the real logic. On first use it creates the recognizer once per instance,
 * guarded by the isRecognizerCreated flag. It then turns either a fetched resource or an inline
 * string into bytes and hands them to mrcpPlat.addGrammar.
 */
package com.ibm.voice.server.vc.core;

import com.ibm.vxi.srvc.Grammar;
import com.ibm.vxi.srvc.GrammarException;
import com.ibm.vxi.srvc.GrammarFormatException;
import com.ibm.vxi.srvc.ResourceException;
import com.ibm.vxi.srvc.ServiceStateError;
import com.ibm.vxi.srvc.ServiceUnavailableException;
import com.ibm.vxi.srvc.UnsupportedLanguageError;
import com.ibm.vxi.srvc.tel.CallNotConnectedException;
import com.ibm.vxi.srvc.tel.DisconnectListener;
import com.ibm.vxi.srvc.tel.TelService;
import com.ibm.vxi.srvc.tel.TransferException;
import com.ibm.vxi.srvc.tel.TransferListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Implementation of the TelService interface
 */
final class TelServiceImpl extends BaseService implements TelService 
{

	// whether the recognizer has already been created
	private boolean isRecognizerCreated = false;

	/**
	 * Constructor requires mrcpPlatform implementation and 
	 * locale.
	 * @param MRCPPlatform mrcpPlat 
	 * @param Locale loc
	 */
	protected TelServiceImpl(MRCPPlatform mrcpPlat, Locale loc)
	{
		super(mrcpPlat, loc);
	}
 
	public boolean connect(long timeout) 
	    throws ServiceStateError, InterruptedException
	{
		// Reports success at once; the timeout is ignored and nothing is asked of the platform.
		return true;
	}

	public void disconnect(HashMap namelist) throws ServiceStateError
	{
		mrcpPlat.disconnect(namelist);
	}

	public void setDisconnectListener(DisconnectListener dl)
	{
	    mrcpPlat.setHangupListener(dl);
	}

	public void transfer(String dest, int type, long timeout, 
	    long maxtime, String aai, TransferListener tl) 
	    throws ServiceStateError, TransferException, CallNotConnectedException
	{
		// Every transfer is rejected, whatever the arguments, so callers must handle
		// ServiceStateError.
		throw new ServiceStateError("transfer not supported");
	}

	public void stopTransfer() throws ServiceStateError
	{
		throw new ServiceStateError("transfer not supported");
	}

	public String getMediaInputStreamURI() throws CallNotConnectedException
	{
		// No media stream URI is exposed; callers receive null here and from
		// getMediaOutputStreamURI.
		return null;
	}

	public String getMediaOutputStreamURI() throws CallNotConnectedException
	{
		return null;
	}

	public String getSessionVar(String name) throws CallNotConnectedException
	{
		return mrcpPlat.getSessionVar(name);
	}

	public HashMap getSessionVarExt() throws CallNotConnectedException
	{
		return mrcpPlat.getSessionVarExt();
	}

	/**
	 * Listening needs no platform action, so both start and stop are empty.
	 */
	public void startListening() throws ServiceStateError
	{
	}

	public void stopListening() throws ServiceStateError
	{
	}

	public void setGlobalRejectListener(EventListener l)
	{
		mrcpPlat.setGlobalRejectionListener(l);
	}

	public Grammar addGrammar(String base, String uri, String igrammar, 
	    float weight, String type, Hashtable resourceInfo, EventListener l,
	    String parms) 
	    throws ServiceStateError, GrammarException, GrammarFormatException, 
	    ResourceException
	{
		byte[] grammar = null;
        String charset = null;
		// The flag only becomes true after creation succeeds, so a failed creation is tried again
		// on the next addGrammar call.
		if(!isRecognizerCreated)
			createRecognizer();
        if(igrammar == null) {
		    // When igrammar is null and the uri is not fetchable, both grammar and charset stay
		    // null and are passed on as null.
		    if(MRCPPlatform.isFetchableResource(uri, type)) {
				InputStream is = null;
				try {
				    is = rr.resolveResource(base, uri, type,
					    resourceInfo, null);
				    ByteArrayOutputStream baos = 
						new ByteArrayOutputStream(is.available());
				    int data;
				    while((data=is.read())!=-1) {
					   baos.write(data);
				    }
				    grammar = baos.toByteArray();
				    // Clearing the reference after close tells the finally block that the stream
				    // needs no further closing.
				    is.close();
				    is = null;
				    baos.close();
				    baos = null;
				} 
				catch(IOException ioe) {
                    // An IOException from reading or closing the stream is rethrown as a
                    // ResourceException that keeps the cause.
                    throw new ResourceException(
					   "Unable to load grammar:"+uri, ioe);
				}
				finally {
				    // is is only still set when reading failed.
				    if (is != null) try { is.close(); } catch (IOException e) {}
				}
			}
        } /* end if (igrammar == null) */
        else{
		  try {
            // The charset comes from the shared settings, which default to UTF-8; an unknown
            // charset name ends in a ResourceException.
            charset = Settings.get("com.ibm.voice.server.vc.charset");
			grammar = igrammar.getBytes(charset);  
		  }catch (UnsupportedEncodingException e) {
            throw new ResourceException("Unable to convert inline to:"+charset, e);
		  }
        }
		// Only inline grammars carry a charset; fetched grammar bytes are sent with a null
		// charset.
		return mrcpPlat.addGrammar(base, uri, grammar, charset, locale, weight, 
		    type, null, l, 1);
	}

	public void removeGrammar(Grammar g) 
	    throws GrammarException, ServiceStateError
	{
		mrcpPlat.removeGrammar(g);
	}

	/**
	 * Grammar changes take effect through the add, remove, enable and disable calls, so there is
	 * nothing left to commit.
	 */
	public void commitChanges()
	    throws GrammarException, ServiceStateError, UnsupportedLanguageError
	{
	}
    /**
     * Currently a no-op.
     */
	public void enableGrammars() throws ServiceStateError
	{
	}
    /**
     * Currently a no-op.
     */
	public void disableGrammars() throws ServiceStateError
	{
	}
	public void enableGrammar(Grammar g) throws ServiceStateError
	{
		mrcpPlat.enableGrammar(g);
	}
	public void disableGrammar(Grammar g) throws ServiceStateError
	{
		mrcpPlat.disableGrammar(g);
	}

	private void createRecognizer() throws ServiceStateError
	{
		try {
			mrcpPlat.createRecognizer(locale);
			isRecognizerCreated = true;
		} catch(ServiceUnavailableException sue) {
			// Only the message is kept; the original exception is not attached as a cause.
			throw new ServiceStateError(sue.getMessage());
		}
	}

}
