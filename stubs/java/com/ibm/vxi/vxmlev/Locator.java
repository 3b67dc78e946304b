/* Stand-in for the VoiceXML interpreter's debug API: a place in a document. */
package com.ibm.vxi.vxmlev;

/**
 * Line and column of an element in a document.
 */
public class Locator {
    private int line;
    private int column;

    public Locator(int line, int column) {
        this.line = line;
        this.column = column;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }
}
