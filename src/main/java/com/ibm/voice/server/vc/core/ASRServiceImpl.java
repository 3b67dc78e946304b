package com.ibm.voice.server.vc.core;

import com.ibm.vxi.srvc.Grammar;
import com.ibm.vxi.srvc.GrammarException;
import com.ibm.vxi.srvc.GrammarFormatException;
import com.ibm.vxi.srvc.ResourceException;
import com.ibm.vxi.srvc.ServiceStateError;
import com.ibm.vxi.srvc.ServiceUnavailableException;
import com.ibm.vxi.srvc.UnsupportedLanguageError;
import com.ibm.vxi.srvc.asr.ASRService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Recognition service backed by the recognizer of an MRCPPlatform. Listening and the enable-all or
 * disable-all grammar calls do nothing here. Single-grammar enable, disable and remove go to the
 * platform.
 */
public final class ASRServiceImpl extends BaseService implements ASRService
{
	/**
	 * RecognizerServiceImpl constructor.
	 *
	 * @param     mrcpPlat
	 * @param     locale
	 * @exception ServiceUnavailableException
	 *            when MRCP resources and/or connection can not be acquired.
	 */
	public ASRServiceImpl(MRCPPlatform mrcpPlat, Locale locale)
		throws ServiceUnavailableException
	{
		super(mrcpPlat,locale);
		// The recognizer is created per locale after the base state is set. If this throws
		// ServiceUnavailableException, no instance is returned. release() destroys the recognizer
		// for the same locale, so the two must stay paired.
		mrcpPlat.createRecognizer(locale) ; // may throw ServiceUnavailableException
	}

	/**
	 * Set the incoming audio URI. Not applicable: the MRCP platform
	 * receives audio itself, so this does nothing.
	 *
	 * @param     audioInURI
	 */
	public void setMediaInputStreamURI(String audioInURI)
	{

	}

	/**
	 * Start recognition. Not applicable; does nothing.
	 *
	 * @exception ServiceStateError when this is called while a recognition 
	 *            function is active.
	 */
	public void startListening() throws ServiceStateError
	{
	}

	/**
	 * Stop recognition. Not applicable; does nothing.
	 *
	 * @see       com.ibm.vxi.srvc.asr.ASRService#startListening()
	 * @exception ServiceStateError when this is called while a recognition 
	 *            function is not active.
	 */
	public void stopListening() throws ServiceStateError
	{
	}

	/**
	 * Set an EventListener to receive global reject events. These events will
	 * occur if the platform can detect a reject that occurred outside of the
	 * scope of the normal listen, for example if Barge-In is enabled and the
	 * ASR Service detects a reject and the Application isn't listening for it.
	 *
	 * @param listener
	 */
	public void setGlobalRejectListener(EventListener listener)
	{
		// The listener is passed to the platform as given, with no type check here.
		mrcpPlat.setGlobalRejectionListener(listener);
	}

	/**
   * Add grammars.
   *
	 * @param     base absolute URI to which any uri is made relative to
   * @param     uri uri of grammmar<br/>Platforms should support http uris.
   *            Platforms may resolve other uris and/or identifiers as long
   *            as the media type is honoured.
   * @param     data content of an inline grammar, or <code>null</code> to
   *            fetch the grammar from the uri. Inline data is encoded with
   *            the configured charset.
   * @param     weight weight of the grammar.
   * @param     type content type of the uri.
   * @param     params data used when resolving the uri.
   * @param     listener Grammar listener. This should be a ASRGrammarListener, but
   *            EventListener is specified here so that we do not end up
   *            with a cross-package dependency problem. The platform should
   *            know what kind of listener is being provided.
   * @param     scope scope of grammar (not passed on to the platform).
   * @return    a unique identifier for the grammar.
   * @exception ServiceStateError when an operation is invoked in an invalid state.
   * @exception GrammarException when the grammar processor detects an error in one ore more of the grammars.
   * @exception GrammarFormatException when an error occurs determining the language, or when the grammar language can not be invoked.
   * @exception ResourceException when a uri can not be resolved to an MRCP resource or an inline grammar can not be opened.
   * @see       Grammar
   */
  public Grammar addGrammar(String base, String uri, String data,
                            float weight, String type, Hashtable params, 
                            EventListener listener, String scope) 
    throws ServiceStateError, 
           GrammarException,
           GrammarFormatException,
           ResourceException
  {
		// grammar stays null when data is null and the uri is not fetchable, so the platform gets
		// only base, uri and type. charset is set only for inline data and stays null for fetched
		// grammars.
		byte grammar[] = null;
		String charset = null;
		if (data == null)
		{
			if (MRCPPlatform.isFetchableResource(uri, type))
			{
				InputStream is = null;
				try
				{
					//We need to fetch resource
					is = rr.resolveResource(base, uri, type, params,null);
					// available() only sizes the initial buffer; the loop reads one byte at a time
					// until end of stream, so a stream reporting 0 is still read in full.
					ByteArrayOutputStream baos = new ByteArrayOutputStream(is.available());
					int b = 0;
					while ((b = is.read()) != -1) 
					{
					    baos.write(b);
					}
					grammar = baos.toByteArray();
					is.close();
					is = null;
					baos.close();
					baos = null;
				}
				catch (IOException ioe)
				{
					// The uri is put in the message so the failing grammar can be identified.
					throw new ResourceException("Unable to load grammar:"+uri, ioe);
				}
				finally
				{
					// is is only still set when reading failed.
					if (is != null) try { is.close(); } catch (IOException e) {}
				}
				
			}
		}
		else
		{
			try
			{
				// The charset is read from settings on every inline grammar, so a setting change
				// applies to the next addGrammar call.
				charset = Settings.get("com.ibm.voice.server.vc.charset");
				grammar = data.getBytes(charset);
			}
			catch (UnsupportedEncodingException uee)
			{
				// The charset name goes in the message so a bad configuration value can be
				// identified.
				throw new ResourceException("Unable to convert inline to:"+charset,
					uee);
			}
		}
			
		// scope is not forwarded. The Grammar returned by the platform is the handle callers pass
		// to removeGrammar, enableGrammar and disableGrammar.
		return mrcpPlat.addGrammar(base, uri,
			grammar, charset, locale, weight, type, null, 
			listener, 0);
  }

	/**
	 * Remove grammars.
	 *
	 * @param     grammar grammar to be removed.
	 * @exception ServiceStateError when an operation is invoked in an invalid state.
	 */
	public void removeGrammar(Grammar grammar) 
		throws GrammarException, ServiceStateError
	{
		mrcpPlat.removeGrammar(grammar);
	}

	/**
	 * Commit grammat changes.
	 *
	 * @exception GrammarException when the grammar processor detects an error in one ore more of the grammars.
	 */
	public void commitChanges() 
		throws GrammarException, ServiceStateError, UnsupportedLanguageError
	{
		//no support
	}

	/**
	 * Enable all grammars.
	 *
	 * @exception ServiceStateError when an operation is invoked in an invalid state.
	 */
	public void enableGrammars() throws ServiceStateError
	{
		//no support
	}

	/**
	 * Disable all grammars.
	 *
	 * @exception ServiceStateError when an operation is invoked in an invalid state.
	 */
	public void disableGrammars() throws ServiceStateError
	{
		//no support
	}

	/*
	 * Enable a single grammar.
	 * @param     grammar The grammar to be enabled.
	 * @exception ServiceStateError when an operation is invoked in an invalid state.
	 */
		public void enableGrammar(Grammar grammar) throws ServiceStateError
		{
			mrcpPlat.enableGrammar(grammar);
		}
	
		/**
		 * Disable a single grammar.
		 * @param     grammar The grammar to be disabled.
		 * @exception ServiceStateError when an operation is invoked in an invalid state.
		 */
		public void disableGrammar(Grammar grammar) throws ServiceStateError
		{
			mrcpPlat.disableGrammar(grammar);
		}

	/**
	 * Release any system resources held by this service instance.
	 *
	 * Note this will cause any outstaning system resources for this
	 * service, that is, for this type for ASRService, to be released.
	 */

	public void release()
	{
		// Destroys the recognizer for this service's locale, pairing with the creation in the
		// constructor.
		mrcpPlat.destroyRecognizer(locale);
	}
}
