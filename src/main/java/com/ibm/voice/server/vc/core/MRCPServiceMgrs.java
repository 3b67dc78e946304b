/*
 * Five ServiceMgr classes turn a locale and a platform object into a resource by calling
 * MRCPPlatform.get with a fixed index, and they release it through MRCPService.release. RASLogMgr
 * adapts the VXI Logger interface onto a shared ILogger and ITracer. It maps VXI priorities to log
 * event types or trace levels. Raw document text builds up in a per-thread buffer until code 50217
 * flushes it as a trace. Code 10000 is routed to the VContainer that registerSession stored under
 * the call ID, and deregisterSession removes that entry and drops the calling thread's buffer.
 */
package com.ibm.voice.server.vc.core;

import com.ibm.voice.server.common.log.ILogger;
import com.ibm.voice.server.common.log.ITracer;
import com.ibm.voice.server.common.log.LogFactory;
import com.ibm.vxi.srvc.Service;
import com.ibm.vxi.srvc.ServiceMgr;
import com.ibm.vxi.srvc.ServiceNotSupportedException;
import com.ibm.vxi.srvc.ServiceUnavailableException;
import com.ibm.vxi.utils.Logger;
import com.ibm.vxi.utils.SystemLogger;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public final class MRCPServiceMgrs {
    /**
     * ServiceMgr for TTS resources
     */
    public final static class TTSServiceMgr implements ServiceMgr {
        /**
         * The second argument must be an MRCPPlatform, otherwise the cast throws
         * ClassCastException; each manager differs only in the index it passes (0 here, and 1, 3,
         * 2 and 4 in the others).
         */
        public Service createService(Locale loc, Object o) throws ServiceUnavailableException, ServiceNotSupportedException {
            return ((MRCPPlatform)o).get(0, loc);
        }

        /**
         * The cast requires that the Service came from an MRCPService-producing platform, so
         * services from any other manager cannot be released here.
         */
        public void releaseService(Service srvc) {
            ((MRCPService)srvc).release();
        }
    }

    /**
     * ServiceMgr for Audio resources
     */
    public final static class AudServiceMgr implements ServiceMgr {
        public Service createService(Locale loc, Object o) throws ServiceUnavailableException, ServiceNotSupportedException {
            return ((MRCPPlatform)o).get(1, loc);
        }

    	public void releaseService(Service srvc) {
    		((MRCPService)srvc).release();
    	}
    }

    /**
     * ServiceMgr for Telephony resources
     */
    public final static class TelServiceMgr implements ServiceMgr {
        public Service createService(Locale loc, Object o) throws ServiceUnavailableException, ServiceNotSupportedException {
            return ((MRCPPlatform)o).get(3, loc);
        }

        public void releaseService(Service srvc) {
            ((MRCPService)srvc).release();
        }
    }

    /**
     * ServiceMgr for ASR resources
     */
    public final static class ASRServiceMgr implements ServiceMgr {
        public Service createService(Locale loc, Object o) throws ServiceUnavailableException, ServiceNotSupportedException {
            return ((MRCPPlatform)o).get(2, loc);
        }

        public void releaseService(Service srvc) {
            ((MRCPService)srvc).release();
        }
    }

    /**
     * ServiceMgr for Control resources
     */
    public final static class CtrlServiceMgr implements ServiceMgr {
        public Service createService(Locale loc, Object o) throws ServiceUnavailableException, ServiceNotSupportedException {
            return ((MRCPPlatform)o).get(4, loc);
        }

        public void releaseService(Service srvc) {
            ((MRCPService)srvc).release();
        }
    }

    /**
     * Logger implementation
     */
    public final static class RASLogMgr implements Logger {
        /**
         * Initialize the logger
         */
        public RASLogMgr() {
            super();
            // The mask is taken from the tracer level at construction time, and registerSession
            // refreshes it for each new session.
            resetPriorityMask();

            // This is a static SystemLogger setting, so it applies process-wide and not just to
            // this instance.
            SystemLogger.setXlateEnabled(false);
        }

        /**
         * @see com.ibm.vxi.utils.Logger
         */
        public void log(String comment) {
            // The buffer starts with one newline and keeps growing until log(int,int,String)
            // receives code 50217, which traces its contents and trims it back to that newline.
            StringBuffer sb = (StringBuffer) docSource.get();
            if (sb == null) { 
                sb = new StringBuffer(256).append('\n') ;
                docSource.set(sb) ;
            }
            sb.append(comment);
        }
        
        /**
         * Example: priority 2 sets jrasLog to 2 and goes to LOGGER.textMessage; priority 32 leaves
         * jrasLog at -1 and becomes a tracer entry; an unlisted value such as 3 or 40 falls to
         * default and is traced at 8192.
         */
        public void log(int priority, String comment) {
        	long jrasLog = -1 ;
        	long jrasTrace  = -1 ;
        	// map the VXI priority onto a log event type or a trace level
        	switch (priority) {
        		case 1 : 
        			jrasLog = 4L ;
        			break ;
        		case 2 : 
        			jrasLog = 2L ;
        			break ;
        		case 4 :
        			jrasLog = 1L ;
        			break ;        			
        		case 8 :
        		case 16 :
        			jrasTrace = 2048L ;
        			break ;
        			
        		case 32 :
        		case 64 :
        			jrasTrace = 4L ;
        			break ;
        			
        		case 96 :
        			jrasTrace = 4096L ;
        			break ;
        			
        		default :
        			jrasTrace = 8192L ;
        			break;
        	}
        	
        	// jrasLog stays -1 for every trace case, so this test alone chooses between the logger
        	// and the tracer.
        	if (jrasLog > -1) {
        		LOGGER.textMessage(sid, jrasLog, "", "", comment);
        	} else {
        		// 32 and 64 share a trace level but are reported as entry and exit instead, so
        		// jrasTrace is not used for them.
        		if (priority == 32) {
        			TRACER.entry(sid, comment, ""); 
        		} else if (priority == 64) {
        			TRACER.exit(sid, comment, ""); 
        		} else {
        			TRACER.trace(sid, jrasTrace, comment, "", "");  
        		}
        	}
        }
        
        /**
         * @see com.ibm.vxi.utils.Logger
         */
        public void log(int priority, int message_code, String comment) {
            if (message_code == 50217) {
                // VXML message
                StringBuffer sb = (StringBuffer) docSource.get();
                if (sb != null) {
                    // The session ID is the text before the first ':'; a comment without ':' makes
                    // substring throw, and a null comment throws NullPointerException.
                    String sessID = comment.substring(0, comment.indexOf(':'));
                    TRACER.trace(sessID, 8192L, "VXML", "raw", sb.toString());
                    // Keeping length 1 preserves the leading newline, so the next document's text
                    // starts the same way.
                    sb.setLength(1);
                }
                // Code 50217 returns here and is never written through the priority path below.
                return;
            }
            
            // Example: "abc:text" sends "text" to the VContainer registered as "abc"; there is no
            // return, so the message is also logged below.
            if (message_code == 10000) {
            	// sending VXML Log Event to peer 
            	int colonPos = comment.indexOf(':') ;
            	String sessionID = comment.substring(0, colonPos); 
            	VContainer vc = (VContainer) sessionTable.get(sessionID);            	
            	if (vc != null) {
            		vc.sendVXMLLogEvent(comment.substring(colonPos+1)); 
            	} else {
                    LOGGER.textMessage(sid, 2L, THIS_CLASS, THIS_METHOD, "Invalid Call ID contains ':'"); 
            	}
            }
            
            // log message
            if (comment == null) {
                this.log(priority, getMessage(message_code));
            } else {
                // The result is the bundle text, then ':', then the comment.
                this.log(priority, new StringBuffer(getMessage(message_code)).append(':').append(comment).toString());
            }
        }

        /**
         * @see com.ibm.vxi.utils.Logger
         */
        public void log(int priority, int message_code) {
            this.log(priority, getMessage(message_code));
        }

        /**
         * @see com.ibm.vxi.utils.Logger
         */
        public void log(int priority, String message, Throwable ex) {
              // The priority argument is ignored; every throwable is logged at event type 4, and
              // non-Exception throwables are wrapped first.
              if (ex instanceof Exception)
                  LOGGER.exception(sid, 4L, message, "", (Exception) ex);
              else
                  LOGGER.exception(sid, 4L, message, "", new Exception(ex));
        }
        
        /**
         * @see com.ibm.vxi.utils.Logger
         */
        public void log(int priority, int message_code, Throwable ex) {
              if (ex instanceof Exception)
                  LOGGER.exception(sid, 4L, getMessage(message_code), "", (Exception) ex);
              else
                  LOGGER.exception(sid, 4L, getMessage(message_code), "", new Exception(ex));
        }

        /**
         * @see com.ibm.vxi.utils.Logger
         */
        public PrintWriter getLogWriter() {
            // Callers receive no writer and must handle null.
            return null;
        }

        /**
         * @see com.ibm.vxi.utils.Logger
         */
        public void setLocale(Locale loc) {
        }

        /*
         * Get the text associated with the msg code
         */
        private final String getMessage(int message_code) {
            // Without a bundle the code itself is used followed by ':'; with a bundle, an unknown
            // code makes getString throw MissingResourceException.
            return (bundle != null ? bundle.getString(String.valueOf(message_code)) : new StringBuffer(String.valueOf(message_code)).append(':').toString());
        }

        /*
         * Reset MPF's priority mask according to the current trace level.
         */
        static final void resetPriorityMask() {
            // Levels are tested from the most detailed down, so the first true level picks the
            // mask; if none is set, 7 is used.
            if (TRACER.isLevel3()) {
                SystemLogger.setPriorityMask(65535);
            } else if (TRACER.isLevel2()) {
                SystemLogger.setPriorityMask(65407);
            } else if (TRACER.isLevel1()) {
                SystemLogger.setPriorityMask(31);
            } else {
            	SystemLogger.setPriorityMask(7);
            }
  	}
        
        static final void registerSession(String callID, VContainer vc) {
        	SystemLogger.setSessionName(callID); 
        	sessionTable.put(callID, vc); 
        	// Re-reading the tracer level here lets a trace-level change take effect at the next
        	// session.
        	resetPriorityMask(); 
        }
        
        static final void deregisterSession(String callID) {
        	sessionTable.remove(callID); 
        	// Only the calling thread's buffer is dropped; buffers filled on other threads remain.
        	docSource.set(null); 
        }

        /**
         * Being per-thread keeps document text from sessions on different threads from
         * interleaving.
         */
        private static final ThreadLocal docSource = new ThreadLocal() ;
        /**
         * This table is shared by all instances and all threads, so every access is synchronized.
         */
        private static final Map sessionTable = Collections.synchronizedMap(new HashMap(19)) ; 
        /**
         * This null is passed as the session argument to every logger and tracer call, except the
         * 50217 trace, which uses the parsed ID.
         */
        private static final String sid = null ;
        private static final String THIS_CLASS    = "RasLogMgr";
        private static final String THIS_METHOD = "log";
        /**
         * This is loaded per instance when the instance is constructed, and getMessage reads it.
         */
        private ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.vxi.intp.vximsgs");
        
        // Raw Tracing configuration
        static final String COMPONENT = "IBM WebSphere Voice VXML" ; 
    	/**
    	 * These are static and shared by all instances and by resetPriorityMask, so the
    	 * trace-level checks reflect one common tracer.
    	 */
    	static final ITracer TRACER = LogFactory.createTracer("IBM WebSphere Voice", COMPONENT) ; 
    	static final ILogger LOGGER = LogFactory.createLogger("IBM WebSphere Voice", COMPONENT, "VXML") ;    	
    }


}
