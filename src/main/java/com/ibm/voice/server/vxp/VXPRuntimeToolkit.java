package com.ibm.voice.server.vxp;

import com.ibm.voice.server.common.message.ParseException;
import com.ibm.voice.server.common.message.vxmlev.VXMLEVMessage;
import com.ibm.voice.server.vc.LogEvent;
import com.ibm.voice.server.vc.TurnInputEvent;
import com.ibm.voice.server.vc.TurnOutputEvent;
import com.ibm.vxi.vxmlev.BreakpointEv;
import com.ibm.vxi.vxmlev.DocumentEv;
import com.ibm.vxi.vxmlev.Locator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/*
 * VXPRuntime extended to handle Toolkit debugging
 */
@SuppressWarnings({"rawtypes" })
public final class VXPRuntimeToolkit extends VXPRuntime
{
	private static final String CN = "VXPRuntimeToolkit";

	// Next sequence number used for any outgoing message
	// (e.g. debug messages, or error messages, etc.)
	private int seqNbr = 1;

	// Flag that enables/disables toolkit debugging
	private boolean isToolkitDebug = false;

	// State, whether paused and wait lock for pause
	private boolean paused = false;
	private Object pauseLock = new Object();

	private BreakpointEv breakpointEv = null;

	private String debugDir = null;
	private ArrayList sourceFiles = new ArrayList(5);
	
	protected void setSession(VSession vSess, DocumentInfo dInfo) {
		super.setSession(vSess, dInfo);
		
		String mode = (String) vSess.getProperty("ibm-toolkit");
		// Any property value that contains "debug" turns toolkit debugging on; a missing property
		// turns it off.
		this.isToolkitDebug = (mode == null ? false : mode.indexOf("debug") > -1);

		// If toolkit debug enabled, setup temporary directory where loaded VXML
		// documents are stored
		if (this.isToolkitDebug) {
			// The hash code gives each runtime its own directory under the source directory.
			this.debugDir = Config.getVoicexmlSourceDirectory() + "/vxp" + this.hashCode() + "/";
			File debugDir = new File(this.debugDir);
			// Anything already at that path is removed first, so mkdir starts from an empty slot.
			fileDelete(debugDir);
			// A failed mkdir is only logged; debugging stays on.
			if (!debugDir.mkdirs()) {
				RAS.err(CID, CN, "setSession", "CWVVX0014E", this.debugDir);
			}
		}
		
		if (RAS.isL1())
			RAS.l1(CID, CN, "setSession", "isToolkitDebug=" + this.isToolkitDebug);
	}

	protected void resetSession() {
		if (this.isToolkitDebug && this.debugDir != null)
			fileDelete(new File(this.debugDir));
		this.debugDir = null;
		this.isToolkitDebug = false;	
	}

	// Internal method to delete a file or directory recursively
	private boolean fileDelete(File file) {

		if (file.isFile()) {
			return file.delete();

		} else if (file.isDirectory()) {       
			File[] children = file.listFiles();
			for (int i=0; i < children.length; i++)
				fileDelete(children[i]);
			// A directory is deleted only after its children; if a child cannot be removed this
			// delete returns false.
			return file.delete();           
			
		} else {
			// A path that does not exist yields false.
			return false;
		}
	}

	// Override VXPRuntime, add toolkit output
	protected void vxmlError(VXPListener vxpl, String code, Throwable cause, String addInfo) {
		super.vxmlError(vxpl, code, cause, addInfo);

		// Send the error and additional info to the listener.
		vxpl.info(VXPMessageHelper.createErrorMessage(seqNbr++, cause, addInfo));
	}

	// Override VXPRuntime, add toolkit output
	protected void vxmlRunning(VXPListener vxpl) {
		super.vxmlRunning(vxpl);

		vxpl.info(new VXMLEVMessage("VXML-RUNNING", seqNbr++));
	}

	// Override VXPRuntime, add toolkit output
	protected void vxmlStopped(VXPListener vxpl, Map exitValues) {
		vxpl.info(new VXMLEVMessage("VXML-STOPPED", seqNbr++));

		super.vxmlStopped(vxpl, exitValues);
	}

	//==========================
	// For VXPContext event out.
	//==========================

	// Override handle debug messages
	public void handleEvent(VXPEvent ev)
	{
		String MN = "handleEvent";

		RAS.enter(CID, CN, MN, ev);

		// The INFO_DBG types are toolkit debug commands; every other type goes to the base runtime.
		switch (ev.type) {
		case VXPEvent.INFO_DBG_RESUME: // resume
			dbgResume(); 
			break;

		case VXPEvent.INFO_DBG_GETNAMES: // get property names
			dbgGetPropertyNames( (VXMLEVMessage)ev.getSource() ); 
			break;

		case VXPEvent.INFO_DBG_EVALUATE: // eval
			dbgEval( (VXMLEVMessage)ev.getSource() ); 
			break;

		default:
			super.handleEvent(ev);
		}

		RAS.exit(CID, CN, MN);
	}    

	/**
	* Converts turn output info into a message for the listener.
	*/
	public void output(TurnOutputEvent oe) {
		VXPListener vxpl = this.listener;

		if (vxpl != null) {
			try {
				vxpl.info(VXPMessageHelper.createTurnMessage(this.seqNbr++, oe));
			} catch (ParseException e) {
				RAS.err(CID, CN, "output", "CWVVX0010E", e, e);
			}
		}
	}


	/**
	* Converts turn input info into a message for the listener.
	*/
	public void input(TurnInputEvent ie) {
		VXPListener vxpl = this.listener;

		if (vxpl != null) {
			try {
				vxpl.info(VXPMessageHelper.createTurnMessage(this.seqNbr++, ie));
			} catch (ParseException e) {
				RAS.err(CID, CN, "input", "CWVVX0011E", e, e);
			}
		}
	}

	public void log(LogEvent le)
	{
		// Info from a VXML <log> tag.
		try {
			VXMLEVMessage msg = new VXMLEVMessage("VXML-LOG", this.seqNbr++);
			msg.setBody(le.getLogMessage());

			VXPListener vxpl = this.listener;
			if (vxpl != null) {
				vxpl.info(msg);
			}

		} catch (ParseException e) {
			RAS.err(CID, CN, "log", "CWVVX0015E", e, e);
		}
	}

	// Toolkit overrides browserStarted, browserStopped to do nothing.
	public void browserStarted() {
	}

	public void browserStopped() {
	}

	// Convert information about document being loaded into an outgoing
	// VXML-DOC-LOADED message.
	public void documentLoaded(DocumentEv event) {
		String MN = "documentLoaded";

		File vxmlDoc = null;
		String breakpoints = null;
		String mediaType = null;

		if (this.isToolkitDebug) {

			// Get VXML document if available but only if toolkit debugging
			byte[] bytes = event.getDocumentBytes();

			if (bytes != null && bytes.length > 0) {
				FileOutputStream os = null;

				try {
					// Store data in temp file.
					vxmlDoc = new File(this.debugDir + this.seqNbr + ".vxml");

					os = new FileOutputStream(vxmlDoc);
					os.write(bytes);
					this.sourceFiles.add(vxmlDoc);

					// Set media type to use if VXML source has been produced.
					mediaType = "application/voicexml+xml; charset=" + event.getDocumentEncoding();

				} catch (IOException e) {
					// Clearing the file here means the content headers below are left out of the
					// message.
					vxmlDoc = null;
					RAS.err(CID, CN, "documentLoaded", "CWVVX0013E", e);
				} finally {
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
							RAS.err(CID, CN, "documentLoaded", e);
						}
					}
				}
			}            

			// Collect breakpoints (line,column pairs separated by '|') if available
			final Locator[] locators = event.getDocumentBreakpoints();
			if (locators != null && locators.length > 0) {
				StringBuffer buffer =  new StringBuffer();

				// Example: locators (3,5) and (10,1) give "3,5|10,1".
				buffer.append(locators[0].getLine());
				buffer.append(',').append(locators[0].getColumn());

				for (int i=1; i < locators.length; i++) {
					buffer.append('|').append(locators[i].getLine());
					buffer.append(',').append(locators[i].getColumn());
				}

				breakpoints = buffer.toString();
			}
		}

		VXMLEVMessage msg = new VXMLEVMessage("VXML-DOC-LOADED", this.seqNbr++);
		msg.setHeader("uri", event.getDocumentURI());

		// Content headers are added only when there are breakpoints and the source was stored;
		// otherwise only the uri header is sent.
		if (breakpoints != null && vxmlDoc != null) {
			msg.setHeader("breakpoints", breakpoints);
			msg.setHeader("content-type", mediaType);
			msg.setHeader("content-location", 
					Config.getVoicexmlSourceServlet() == null ? vxmlDoc.toURI().toString() :
						Config.getVoicexmlSourceServlet() + "?" + vxmlDoc.getName());
			// The message has no body; the source is reached through content-location instead.
			msg.setHeader("content-length", "0");
		}

		final VXPListener lListener = this.listener;
		if (lListener != null) {
			lListener.info(msg);
		}
	}

	// Convert information about document being unloaded into an outgoing
	// debug VXML-DOC-UNLOADED message.
	public void documentUnloaded(DocumentEv event)
	{
		VXMLEVMessage msg = new VXMLEVMessage("VXML-DOC-UNLOADED", this.seqNbr++);
		msg.setHeader("uri", event.getDocumentURI());

		final VXPListener lListener = this.listener;
		if (lListener != null) {
			lListener.info(msg);
		}
	}

	// Handle breakpoint, ignore if debug mode not active or no listener available.
	public void breakpoint(BreakpointEv breakpointEv) {
		String MN = "breakpoint";
		final VXPListener lListener = this.listener;

		if (this.isToolkitDebug && (lListener != null)) {
			try {
				// The paused flag and the event are set under the lock so that dbgResume, which
				// takes the same lock, sees them together with the message that announces the
				// stop.
				synchronized(this.pauseLock) {
					this.paused = true;
					this.breakpointEv = breakpointEv;

					// Create and send browser message to toolkit indicating stopped with
					// current stackframe
					lListener.info(VXPMessageHelper.createDbgMessage(this.seqNbr++, breakpointEv));

					// Wait for a resume event
					if (this.paused) {
						// wait() releases pauseLock so dbgResume can enter and notify; the session
						// thread stays blocked here until then.
						this.pauseLock.wait(); // block 
					}
				}

				RAS.l1(CID, CN, MN, "resumed");

			} catch (InterruptedException e) {
				RAS.l1(CID, CN, MN, "InterruptedException", e);
			} catch (ParseException e) {
				RAS.err(CID, CN, MN, "CWVVX0009E", e.getMessage(), e);
			}
		}

	}


	// Resume the VXPRuntime if it is paused. Otherwise ignore.
	private void dbgResume() {
		if (this.paused) {
			synchronized(this.pauseLock) {
				// paused is checked again under the lock because it may have changed between the
				// first read and taking the lock.
				if (this.paused) { // double-check
					this.paused = false;
					this.breakpointEv = null;
					this.pauseLock.notify();
				}
			}
		} else {
			RAS.l1(CID, CN, "dbgResume", "thread not resumed since it was not paused!");
		}
	}

	// Get the property names for the expression at the current breakpoint and
	// send them comma-separated in the "result" header of the response.
	public void dbgGetPropertyNames(final VXMLEVMessage message) {
		String MN = "dbgGetPropertyNames";

		final VXPListener lListener = this.listener;
		if (this.isToolkitDebug && this.paused && listener != null)
		{
			String expr = (String) message.getContent();
			String[] retval = this.breakpointEv.getPropertyNames(expr);
			VXMLEVMessage response;
			if (retval != null && retval.length > 0) {
				// Names are joined with commas, e.g. {"a","b"} gives "a,b".
				StringBuffer sb = new StringBuffer(retval[0]);
				for (int i = 1; i < retval.length; i++) {
					sb.append(',').append(retval[i]);
				}
				response = message.createResponse("200 OK");
				response.setHeader("result", sb.toString());
			} else {
				// A null or empty result still gets a 200 response with an empty result.
				response = message.createResponse("200 OK");
				response.setHeader("result", "");
			}
			lListener.info(response);
		} else {
			if (RAS.isL1()) {
				RAS.l1(CID, CN, MN, 
						"ignored: isToolkitDebug=" + this.isToolkitDebug + 
						" paused=" + this.paused + 
						(this.listener== null ? " listener=null" : " listener=non-null"));
			}
		}
	}	


	// Evaluate an expression at the current breakpoint and send the result
	// as the body of the response.
	public void dbgEval(VXMLEVMessage request) {
		String MN = "dbgEval";

		VXMLEVMessage response = null;

		if (!this.isToolkitDebug) {
			RAS.l1(CID, CN, MN, "ignored, not in debug mode");
			return;
		} 
		
		if (!this.paused) {
			RAS.l1(CID, CN, MN, "ignored, VXPRuntime is not paused.");
			return;
		}

		String expr = (String) request.getContent();
		// breakpointEv is the event stored by the breakpoint call that is currently paused.
		String evalResult = this.breakpointEv.eval(expr);

		try {
			response = request.createResponse("200 OK");

			response.setBodyJava(evalResult);
			
		} catch (IOException e) {
			RAS.err(CID, CN, MN, "CWVVX0007E", evalResult, e);
			// On a body error the 200 response is replaced with a 400 carrying the exception text.
			response = request.createResponse("400 ERROR");
			response.setHeader("cause", e.toString());

		} finally {
			// The response is sent in every case, success or error, when a listener is present.
			VXPListener lListener = this.listener;
			if (lListener != null) {
				lListener.info(response);
			}
		}
	}
}
