/*
 * Wraps a resolved audio stream as an Output of type TYPE_AUDIO: render hands back the stored data
 * untouched, isComparable always answers false and join does nothing, and notifyEventListener
 * reports playback as an AudEvent built on a no-op service.
 */
package com.ibm.voice.server.vc.core;

import com.ibm.vxi.srvc.Service;
import com.ibm.vxi.srvc.ServiceException;
import com.ibm.vxi.srvc.ServiceStateError;
import com.ibm.vxi.srvc.aud.AudEvent;
import com.ibm.vxi.srvc.aud.AudListener;

import java.io.InputStream;
import java.util.EventListener;
import java.util.Locale;

final class AudioOutput extends Output
{
	String uri;

	/** Event source for audio events; all operations are no-ops. */
	static final Service dummyService = new Service() {
		public void setProperty(String name, String value) throws ServiceException,
				IllegalArgumentException {
		}

		public String getProperty(String name) { return null; }

		public Locale getLocale() { return null; }

		public void interrupt(boolean immediate) throws ServiceStateError {
		}
	};

	AudioOutput(String uri, InputStream audioStream, short priority, EventListener listener)
	{
		super(TYPE_AUDIO, priority, listener, null, audioStream);
		this.uri = uri;
	}

	Object render()
	{
		return data;
	}

	boolean isComparable(Output comparator)
	{
		return false;
	}
	
	protected void join(Output o)
	{
	}
	
	void notifyEventListener(String marker, Long playPosition)
	{
		// The marker and playPosition arguments are ignored; the listener must be an AudListener,
		// or the cast throws ClassCastException.
		AudEvent ae = new AudEvent(dummyService, 2, uri, null);
		((AudListener)listener).audioEvent(ae);
	}
}
