/* Stand-in for the VoiceXML interpreter's service API: the handle of an added grammar. */
package com.ibm.vxi.srvc;

/**
 * Marker for the handle a service returns for an added grammar.
 */
public interface Grammar {
}
