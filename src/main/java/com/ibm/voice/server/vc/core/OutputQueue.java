package com.ibm.voice.server.vc.core;

import java.util.ArrayList;

/**
 * The outputs queued for one turn, in the order they were queued.
 */
final class OutputQueue {
    private ArrayList q;

    OutputQueue(int capacity) {
        q = new ArrayList(capacity);
    }

    void add(Output o) {
        q.add(o);
    }

    Output get(int i) {
        return (Output) q.get(i);
    }

    int size() {
        return q.size();
    }

    Output remove(int i) {
        return (Output) q.remove(i);
    }

    void clear() {
        q.clear();
    }

    /**
     * Joins each run of adjacent comparable outputs into the first of the run and removes the
     * others. For example, text, text, audio, text becomes text(+text), audio, text.
     */
    void optimize() {
        for (int i = 0; i < q.size(); i++) {
            Output first = get(i);

            while ((i + 1 < q.size()) && first.isComparable(get(i + 1))) {
                first.join(remove(i + 1));
            }
        }
    }

    public String toString() {
        return q.toString();
    }
}
