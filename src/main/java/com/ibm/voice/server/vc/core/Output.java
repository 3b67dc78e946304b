package com.ibm.voice.server.vc.core;

import java.util.EventListener;
import java.util.Locale;

/**
 * The vehicle for collecting and storing output information 
 * to be used on an output queue (eg. <pre>OutputQueue</pre>) 
 *
 */
abstract class Output {
    /**
     * attributes packs three fields into one int. The low nibble holds barge-in bits, the next
     * nibble the type, and the top nibble the state. Barge-in values are single bits and can be
     * combined, e.g. HOTWORD|SPEECH = 0x0003.
     */
    static final short BARGEIN_NONE   = 0x0000 ; 
    static final short BARGEIN_HOTWORD= 0x0001 ;     
    static final short BARGEIN_SPEECH = 0x0002 ; 
    static final short BARGEIN_OTHER  = 0x0004 ;
    static final short TYPE_AUDIO     = 0x0010 ; 
    static final short TYPE_TEXT      = 0x0020 ;     
    static final short TYPE_SSML      = 0x0040 ;    
    static final short STATE_COMPLETE = 0x1000 ;     
    /**
     * Incomplete is zero, meaning only that the complete bit is absent.
     */
    static final short STATE_INCOMPLETE = 0x0000 ;    
    static final char NL = '\n' ; 
    static final int MASK_BARGEIN     = 0x000F ;         
    static final int MASK_TYPE        = 0x00F0 ;     
    static final int MASK_STATE       = 0xF000 ;     
    
    /** Associated listener to be called back at various output points */    
    protected EventListener listener ; 
    
    /** type and barge-ability of this output */
    protected int attributes ; 

    /** data of this output */
    protected Object data ;
    
    /** Outputs joined to this one */
    protected Output [] joined ;
    
    /** ID of this object */
    private long id ;
    
    /** Locale */
    protected Locale locale ;
    
    /** 
     * Construtor
     * 
     * @param type, The type of output it represents (SSML, Text, Audio)
     * @param barge The type of allowed barge-in
     * @param el the associated callback
     * @param l the defined locale
     * @param data the data associated with this type and barge-in types
     */
    protected Output(short type, short barge, EventListener el, Locale l, Object data) {
        this.listener = el ;
        this.locale = l ;
        this.data = data ;
        this.joined = null ;
        // -1 means no ID has been assigned yet.
        this.id = -1L ;
        // For example, SPEECH (0x0002) with TEXT (0x0020) gives 0x0022, with the state incomplete.
        // A barge value above 0x000F would spill into the type bits.
        this.attributes = (barge | type) ; 
        
    }
    
    /**
     * Abstract descendant method defined to be called from the instance of 
     * an Output type that determines whether that Output instance is compatible
     * with the passed in Output type.
     * 
     * @param o The type we are checking for compatibility
     * 
     * @return true when the respective Outputs are similar; false otherwise
     */
    abstract boolean isComparable(Output o) ;
    
    /**
     * Abstract descendant method defined to be called from the instance of 
     * an Output type that is to produce a compatible output.  ie.  rendering
     * of the VML content
     * 
     * @return the render object which will differ based on type 
     */
    abstract Object render() ; 
    
    /**
     * Abstract descendant method defined to be called when the descendants 
     * conditions for notification occur 
     * 
     * @param id The event constant
     * @param oqID the Output ID 
     */
    abstract void notifyEventListener(String id, Long oqID) ;
    
    
    /** 
     * Get bargein type
     * 
     * @return short indicate barge-in capabilities of implementing object
     */
    short getBargeinType() {
        return (short)(this.attributes & MASK_BARGEIN) ; 
    }
    
    /**
     * Is the Output Barge-inable
     * 
     * @return true, when Output is and false otherwise
     */
    boolean isBargeinable() {
        // Any barge-in bit set makes the output bargeable.
        if (getBargeinType() != BARGEIN_NONE)
            return true ;
        return false ;    
    }

    /** 
     * Get type
     * 
     * @return short indicate type of object 
     */
    short getType() {
        return (short)(this.attributes & MASK_TYPE) ; 
    }
    
    /**
     * ID of this object
     * 
     * @param l the ID
     */
    void setID(long l) {
        this.id = l ;
    }
    
    /**
     * Get ID
     * 
     * @return ID which is marker on this object 
     */
    long getID() {
        return this.id ;
    }  
    
    /**
     * Get the output's Locale
     * 
     * @return Locale for this Output object
     */
    Locale getLocale() {
        return this.locale ;
    }  

    /**
     * Mark Output as complete
     * 
     */
    void setComplete() {
        // No method clears this bit, so once complete an output stays complete.
        this.attributes |= STATE_COMPLETE ; 
    }  
    
    
    /**
     * Is output complete
     * 
     * @return true when complete and false otherwise 
     */
    boolean isComplete() {
        if ((this.attributes & MASK_STATE) == STATE_COMPLETE)
            return true ; 
        return false ;
    }  
    
    /**
     * Join complimentary Output object 
     * 
     * @param o The object to join to this Output
     */
    protected void join(Output o) {
        // The array grows by exactly one per join, copying the old entries, so join order is kept.
        if (this.joined == null) {
            this.joined = new Output[1] ;
            this.joined[0] = o ;
        } else {
            Output [] tmp = new Output[this.joined.length +1] ;
            System.arraycopy(this.joined, 0, tmp, 0, this.joined.length) ;
            this.joined = tmp ;
            this.joined[this.joined.length-1] = o ;            
        }
    }
    
    /**
     * To String 
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(128) ;
        sb.append("[Output ") ; 
        sb.append("(type=").append(getType()).append(") ") ;
        sb.append("(bargeintype=").append(getBargeinType()).append(") ") ;
        sb.append("(isBargeinable=").append(isBargeinable()).append(") ") ;
        sb.append("(data=").append(data).append(") ") ;
        sb.append("(id=").append(this.id).append(") ") ;
        if (this.joined != null) {
            sb.append("(joined=") ;
            for(int i=0; i < this.joined.length; i++) {
                sb.append(this.joined[i]) ;
            }
            sb.append(") ") ;
        }
        sb.append("]").append(NL) ;
        return sb.toString() ;
    }
    
    /** 
     * Controlled factory for creation of an Output object
     * 
     * @param l The locale of the output
     * @param input The input object data
     * @param btype The bargein type (BARGEIN_SPEECH, BARGEIN_HOTWORD, BARGEIN_NONE, BARGEIN_OTHER)
     * @param el the event listener 
     * 
     * @return Output if successful, else null
     */
    static final Output create(Locale l, String input, short btype, EventListener el) {
        // introspectOutputType only yields TEXT or SSML, so this switch never leaves output null.
        Output output = null ; 
        // inspect the output to determine what type it is?
        switch(introspectOutputType(input)) {
            case TYPE_SSML :
                output = new SSMLOutput(l, input, btype, el) ;
                break ;
            case TYPE_TEXT :     
                output = new TextOutput(l, input, btype, el) ;
                break ;
        }
        return output ;
    }

    /**
     * Inspect the output stream to determine its type
     * 
     * @param output The out to be inspected
     * 
     * @return the type of the input as TYPE_TEXT or TYPE_SSML
     */
    private final static short introspectOutputType(String output) {
        short itype = TYPE_TEXT ; // default
        // A "/>" or "</" anywhere after the first character marks the input as SSML; a match at
        // position 0 is not counted. For example, "a</b>" is SSML and "Hello" is text. A null
        // input throws NullPointerException.
        if ((output.indexOf("/>") > 0) || (output.indexOf("</") > 0))
            itype = TYPE_SSML ; 
        return itype ;
    }
    
} // class
