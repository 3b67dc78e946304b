/* Stand-in for the VoiceXML interpreter's utilities: a queue whose reader waits for elements. */
package com.ibm.vxi.utils;

import java.util.LinkedList;

/**
 * A FIFO queue; firstElement() waits until there is an element.
 */
public class BlockingQueue {
    private LinkedList elements;

    /**
     * capacity: the expected number of elements (the queue grows beyond it).
     */
    public BlockingQueue(int capacity) {
        elements = new LinkedList();
    }

    public synchronized void addElement(Object o) {
        elements.addLast(o);
        notifyAll();
    }

    public synchronized void addElementToFront(Object o) {
        elements.addFirst(o);
        notifyAll();
    }

    /**
     * Removes and returns the first element, waiting until there is one.
     */
    public synchronized Object firstElement() throws InterruptedException {
        while (elements.isEmpty()) {
            wait();
        }
        return elements.removeFirst();
    }

    public synchronized void clear() {
        elements.clear();
    }
}
