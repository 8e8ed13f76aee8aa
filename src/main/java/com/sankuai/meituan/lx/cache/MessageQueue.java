/*
 * Fixed-capacity event buffer built on ArrayBlockingQueue. offer never blocks and returns false
 * when full. poll waits at most 5 ms and returns null on timeout or interrupt.
 */
package com.sankuai.meituan.lx.cache;

import com.sankuai.meituan.lx.entity.Event;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 队列
 */
public class MessageQueue {

    private BlockingQueue<Event> queue;

    /**
     * ArrayBlockingQueue rejects a capacity below 1 with IllegalArgumentException.
     */
    public MessageQueue(int capacity) {
        queue = new ArrayBlockingQueue<Event>(capacity);
    }

    public boolean offer(Event event) {
        return queue.offer(event);
    }

    public Event peek() {
        return queue.peek();
    }

    public Event poll() {
        try {
            return queue.poll(5, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public int size() {
        return queue.size();
    }
}
