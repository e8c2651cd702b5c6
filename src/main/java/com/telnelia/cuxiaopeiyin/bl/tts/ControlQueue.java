/*
 * A first-in first-out queue of plain objects, used to walk the voices of a multi-voice text and
 * to replay cached coin consumptions one after the other.
 */
package com.telnelia.cuxiaopeiyin.bl.tts;

import java.util.LinkedList;

/**
 * 控制队列
 */
public class ControlQueue {
    private final LinkedList<Object> list = new LinkedList<>();

    public void clear() {
        list.clear();
    }

    public boolean QueueEmpty() {
        return list.isEmpty();
    }

    public void enQueue(Object o) {
        list.addLast(o);
    }

    /**
     * Removes the head; null when the queue is empty.
     */
    public Object deQueue() {
        if (list.isEmpty()) {
            return null;
        }
        return list.removeFirst();
    }

    public int QueueLength() {
        return list.size();
    }

    /**
     * The head without removing it; null when the queue is empty.
     */
    public Object QueuePeek() {
        return list.peekFirst();
    }
}
