package com.ibm.voice.server.vc.core;

import com.ibm.vxi.srvc.aud.AudListener;
import com.ibm.vxi.srvc.tts.TextListener;

import java.io.InputStream;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * OutputQueueController - Controller for interacting with OutputQueue
 * 
 * Encapsulates the output queue.
 */
final class OutputQueueController {
    private static final String THIS_CLASS = "OutputQueue";
    private static final int MULTIPLIER = 1000 ;
    private static final int TURNINC = 100 ;
    
    /**
     * A list-style cursor over the queue that starts at -1, before the first element. Once stop is
     * set, hasNext, next and nextIndex throw it until resetCursor.
     */
    final class OQListIterator {
        int cursor ;
        OutputStoppedException stop ;
        
        private OQListIterator() { resetCursor(); }
        
        public final boolean hasNext() throws OutputStoppedException {
            checkForStop() ;
            if (cursor+1 < oq.size())
                return true ;
            return false ;
        }
        
        public Output next() throws OutputStoppedException {
            checkForStop() ;
            if (hasNext()) 
                return oq.get(++cursor) ;
            throw new NoSuchElementException(String.valueOf(cursor)) ;
        }
        
        public final boolean hasPrevious() {
            if (cursor-1 > -1)
                return true ;
            return false ; 
        }
    
        public Output previous() {
            if (hasPrevious()) 
                return oq.get(--cursor) ;
            throw new NoSuchElementException(String.valueOf(cursor)) ;
        }
        
        public int nextIndex() throws OutputStoppedException {
            checkForStop() ;
            return (hasNext() ? cursor+1 : oq.size()) ;
        }
        
        public int previousIndex() {
            return (hasPrevious() ? cursor-1:-1) ;
        }
        
        public void remove() {
            // Post-decrement makes the next call to next() return the element that moved into the
            // removed slot.
            if (cursor > -1)
                oq.remove(cursor--) ; 
            else
                throw new IllegalStateException() ;
        }
        
        public void set(Object o) {
            throw new UnsupportedOperationException() ;
        }
        
        public void resetCursor() {
            cursor = -1 ;
            stop = null ;
        }
        
        public void add(Object o) {
            throw new UnsupportedOperationException() ;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer(128) ;
            sb.append("[OqListIterator ") ;
            sb.append("(cursor=").append(cursor).append(") ") ;
            if (cursor > -1 && cursor < oq.size()) {
                sb.append("(cursor->=").append(oq.get(cursor)).append(") ") ;
            }
            sb.append("]") ;
            return sb.toString() ;
        }

        /**
         * Check if iterator was stopped
         */
        public final void checkForStop() throws OutputStoppedException {
            if (this.stop != null)
                throw this.stop ;
        }
    } // class 

    // Exceptions
    private final static OutputStoppedException OUTPUT_STOPPED = new OutputStoppedException("Hard Stop") ; 
    
    // State variables
    private long turnCounter ;
    private long oqKey ; 
    private int oqCursor;
    private OutputQueue oq ;
    private OQListIterator oqIterator ;
    
    // Constructor
    OutputQueueController() {
        super() ;
        this.oq = new OutputQueue(7) ;
        this.oqIterator = new OQListIterator() ; 
        this.turnCounter = 0L ; 
        // The key is hashCode times 1000. The low three digits are left free for the turn counter
        // plus the output index.
        this.oqKey = this.oq.hashCode() ;
        this.oqKey *= MULTIPLIER ;
        this.oqCursor = -1 ;                 
    }

    /**
     * Enqueue TextToSpeech
     * 
     * @param loc The Locale of the text
     * @param text The text to be output
     * @param handler Associated body for callbacks on various events
     * @param barge The type of barge that can be enabled
     */
    void qTTS(Locale loc, String text, TextListener handler, short barge) {
        this.oq.add(Output.create(loc, text, barge, handler)) ; 
    }
    
    /**
     * Enqueue Audio
     * 
     * @param uri The URI of the Audio
     * @param handler Associated body for callbacks on various events
     * @param barge The type of barge that can be enabled
     * @param file The audio stream
     */
    void qAudio(String uri, AudListener handler, short barge, InputStream file) {
        this.oq.add(new AudioOutput(uri, file, barge, handler)) ; 
    }
    
    /**
     * Prepare the output queue for rendering.
     * ID's are assigned, queue optimized
     * 
     * @return Iterator of the OutQueue
     */
    OQListIterator compileOutput() {
        Output output = null ;
        this.oq.optimize() ;
        // The turn counter steps by 100 and wraps modulo 1000: 100, 200, ... 900, 0. ID = key +
        // turn + index, e.g. key 5000, second turn, index 3 gives 5203. An index of 100 or more
        // would overlap the next turn.
        this.turnCounter += TURNINC ; 
        this.turnCounter %= MULTIPLIER ;
        for (int i=0; i < this.oq.size(); i++) {
            output = this.oq.get(i) ;
            output.setID(this.oqKey + this.turnCounter+i) ;
        }
        return this.oqIterator ;
    }
    
    /**
     * Set This Output as Complete.  Notification set out on output complete
     * 
     * @param id The Output ID 
     */
    void setOutputComplete(long id) {
        Output output = null ;
        // The index is recovered as id % 100, e.g. 5203 % 100 = 3. This holds only while the key
        // is a multiple of 100 and the index is below 100.
        this.oqCursor = (int)(id % TURNINC) ;
        output = this.oq.get(this.oqCursor);
        // Any thread waiting on this output's monitor is woken once it is marked complete.
        synchronized(output) {
            output.setComplete() ;
            output.notify() ; 
        }
    } 
    
    /**
     * Stop the output queue iterator at its current location
     */
    void stop() {
        stop(OUTPUT_STOPPED) ;
    } 
    
    /**
     * Expanded Stop mechanism to allow for an OutputStoppedException
     * 
     *  @param ose Exception indicating stop and why
     */
    void stop(OutputStoppedException ose) {
        // Nothing happens until iteration has started.
        if (this.oqIterator.cursor > -1) {
            int size = this.oq.size() ;
            this.oqIterator.stop = ose ; // will be thrown 
            // Plain indexes are passed as IDs; below 100, i % 100 equals i. Every output is marked
            // complete and its waiters are released, and oqCursor ends on the last index.
            for (int i = 0; i < size; i++)
                setOutputComplete(i) ; 
        }
    }
    
    /**
     * Handle Barge-in
     * 
     * @return the Output if stopped or null otherwise
     */
    Output bargein() {
        Output o = null ; 
        try {
            // oqCursor is the last completed index, so the next one is the output still in
            // progress. If there is none, the exception below returns null.
            o = this.oq.get(this.oqCursor+1) ;
            if (o.isBargeinable()) {
                // Audio outputs stop with code 3 and all other types with code 2.
                if (o.getType() == Output.TYPE_AUDIO)
                    stop(new BargeinOccurredException(3)) ;
                else 
                    stop(new BargeinOccurredException(2)) ;
            } else {
                // A non-bargeable output is left playing and null is returned.
                o = null ;
            }
        } catch (IndexOutOfBoundsException ioobEx) {}
        return o ;
    }
    
    /** 
     * Clear all of the internal state 
     */
    void clear() {
        // oqKey is kept; only the turn counter restarts, so IDs from this queue stay in the same
        // high range.
        this.oqCursor = -1 ;     
        this.oq.clear() ; 
        this.oqIterator.resetCursor() ; 
        this.turnCounter = 0L ;
    } // clear
    
    /**
     * Get the index of the Completed Output
     * 
     * @return index of Output Completed
     */
    int getCompletedCursor() {
        return this.oqCursor ;
    }
    
    /**
     * Get the private Queue 
     */
    public OutputQueue getQueue() {
        return this.oq ;
    }
    
    /**
     * To String 
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(128) ;
        sb.append("[OqController ") ; 
        sb.append("(oqKey=").append(this.oqKey).append(") ") ;
        sb.append("(turnCounter=").append(this.turnCounter).append(") ") ;
        sb.append("(oq=").append(this.oq).append(") ") ;
        sb.append("(oqCursor=").append(this.oqCursor).append(") ") ;
        sb.append("]") ;
        return sb.toString() ;
    }
} // class
