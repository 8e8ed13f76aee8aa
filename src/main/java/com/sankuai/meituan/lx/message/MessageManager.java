/*
 * Holds one shared event queue, created with Constants.QUEUE_SIZE, that producers fill through
 * commitEvent and a consumer drains through pollEvent or peekEvent. A rejected offer is counted
 * and logged. An accepted offer stores the event's request id for the calling thread, which
 * getReferRequestId later returns.
 */
package com.sankuai.meituan.lx.message;

import com.sankuai.meituan.lx.Constants;
import com.sankuai.meituan.lx.cache.MessageQueue;
import com.sankuai.meituan.lx.entity.Event;
import com.sankuai.meituan.lx.helper.Logs;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class MessageManager {
    private static volatile MessageManager instance = null;

    /**
     * Static and only ever incremented, so the logged figure is the running total of rejected
     * offers since class load.
     */
    private static AtomicLong error = new AtomicLong(0);

    private MessageQueue messageQueue;

    /**
     * Per thread: each thread reads back the request id of the last event it committed
     * successfully, or null if it has committed none.
     */
    private ThreadLocal<String> referRequestId = new ThreadLocal<>();


    private MessageManager() {
        messageQueue = new MessageQueue(Constants.QUEUE_SIZE);
    }

    /**
     * Double-checked locking; instance is volatile so other threads never see a partly constructed
     * manager.
     */
    public static MessageManager getInstance() {
        if (instance == null) {
            synchronized (MessageManager.class) {
                if (instance == null) {
                    instance = new MessageManager();
                }
            }
        }
        return instance;
    }

    public boolean commitEvent(Event event) {
        boolean rs = messageQueue.offer(event);
        if (!rs) {
            Logs.error("commitEvent error, 累计 : "+ error.incrementAndGet());
        }else {
            referRequestId.set(event.getReqId());
        }
        return rs;
    }

    public Event pollEvent() {
        return messageQueue.poll();
    }

    public Event peekEvent() {
        return this.messageQueue.peek();
    }

    public int size() {
        return this.messageQueue.size();
    }

    /**
     * Returns a new random UUID on every call, unrelated to the queue or to referRequestId.
     */
    public String getRequestId(){
        return UUID.randomUUID().toString();
    }

    public String getReferRequestId(){
        return referRequestId.get();
    }
}
