/*
 * Runs a background loop that moves events from MessageManager's queue into a local list and posts
 * them in batches over HTTP to the configured report URL. initialize starts run on an
 * "lx-java-sdk" thread and registers a shutdown hook that clears the active flag, which ends the
 * loop. Each processMessage pass flushes the list when the report interval has elapsed or the list
 * exceeds MAX_LIST_SIZE. Otherwise it polls one event and flushes once the list reaches
 * REPORT_ACCUMULATOR, sleeping when the queue is empty. A flush splits the list into pages, groups
 * each page by device uuid and retries each group, then removes only the delivered events.
 */
package com.sankuai.meituan.lx.message;

import com.sankuai.meituan.lx.Constants;
import com.sankuai.meituan.lx.configuration.ConfigManager;
import com.sankuai.meituan.lx.entity.Event;
import com.sankuai.meituan.lx.helper.Logs;
import com.sankuai.meituan.lx.helper.Threads;
import com.sankuai.meituan.lx.network.OkHttpServiceImpl;
import com.sankuai.meituan.lx.network.dto.RealRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

public class MessageSender implements Threads.Task {
    private static volatile MessageSender instance = null;

    /**
     * Volatile because run sets it on the sender thread while the shutdown hook clears it from
     * another thread.
     */
    private volatile boolean active;

    private long lastTime = 0;

    /**
     * Pending events. This list is touched only along the run and processMessage path, without
     * locking.
     */
    private List<Event> events;

    private long pushSampling = 0;

    private MessageSender() {
        events = new LinkedList<>();
        lastTime = System.currentTimeMillis();
    }

    public static MessageSender getInstance() {
        if (instance == null) {
            synchronized (MessageSender.class) {
                if (instance == null) {
                    instance = new MessageSender();
                }
            }
        }
        return instance;
    }

    public void initialize(){
        if(active){
            return;
        }
        // The ready check above reads active, and run sets that flag only after this thread has
        // started.
        Threads.forGroup("lx-java-sdk").start(this, true);
        Runnable hook = new Runnable() {
            @Override
            public void run() {
                MessageSender.this.shutdown();
            }
        };
        Thread hookThread = new Thread(hook);
        // The hook only clears active: the loop stops after its current pass, and nothing pending
        // is sent here.
        Runtime.getRuntime().addShutdownHook(hookThread);
    }

    @Override
    public void shutdown() {
        this.active = false;
    }

    @Override
    public void run() {
        this.active = true;

        while (active) {
            try {
                processMessage();
            } catch (Exception e) {
                Logs.error("lx-java-sdk MessageSender processMessage error", e);
                try {
                    // Backs off after a failed pass; an interrupt during the back-off ends the
                    // loop.
                    Thread.sleep(Constants.SLEEP_TIME_WHEN_ERROR_OCCUR);
                } catch (InterruptedException e1) {
                    active = false;
                }
            }
        }
    }

    private void processMessage() {
        // isTimeInterval is evaluated first, so the interval timer restarts whenever it fires,
        // even when the list is empty and nothing is sent.
        if (isTimeInterval() && this.events.size() > 0) {
            Logs.info("定时上报,当前时间:" + System.currentTimeMillis() + ",list:" + this.events.size() + ",queue:" + MessageManager.getInstance().size());
            processMessagePaged(this.events);
            return;
        }

        // The list grows past MAX_LIST_SIZE when earlier flushes leave undelivered events in it.
        if (this.events.size() > Constants.MAX_LIST_SIZE) {
            Logs.info("累积上限上报,当前时间:" + System.currentTimeMillis() + ",list:" + this.events.size() + ",queue:" + MessageManager.getInstance().size());
            processMessagePaged(this.events);
            return;
        }

        Event eventInfo = MessageManager.getInstance().pollEvent();
        if (eventInfo != null) {
            this.events.add(eventInfo);

            if (this.events.size() >= Constants.REPORT_ACCUMULATOR) {
                Logs.info("累积上报,当前时间:" + System.currentTimeMillis() + ",list:" + this.events.size() + ",queue:" + MessageManager.getInstance().size());
                processMessagePaged(this.events);
            }
        }else {
            try {
               // Any exception here, including an interrupt, stops the loop.
               Thread.sleep(Constants.SLEEP_TIME_WHEN_QUEUE_IS_EMPTY);
            } catch (Exception e) {
                active = false;
            }
        }
    }

    private void processMessagePaged(List<Event> list) {
        List<Event> remove = new ArrayList<>();

        int total = list.size();
        int pageCount = 1;
        if (total > Constants.MAX_LIST_SIZE) {
            // Ceiling division. For example, with total 250 and MAX_LIST_SIZE 100, 250 % 100 is
            // 50, so the page count is 2 + 1 = 3, giving ranges [0,100), [100,200) and [200,250).
            pageCount = total % Constants.MAX_LIST_SIZE == 0? total/Constants.MAX_LIST_SIZE : total/Constants.MAX_LIST_SIZE+1;
        }

        for (int i = 0; i < pageCount; i++) {
            try {
                int start = i * Constants.MAX_LIST_SIZE;
                int end = (i + 1) * Constants.MAX_LIST_SIZE;
                if (end > total) {
                    end = total;
                }
                // subList is a view of list; list is not modified until after this loop, so the
                // view stays valid.
                List<Event> sublist = list.subList(start, end);

                if (sublist == null || sublist.size() == 0) {
                    continue;
                }
                
                Map<String, List<Event>> messageMap = handleMultiDevice(sublist);
                if (messageMap.size() == 0) {
                    continue;
                }

                for (Map.Entry<String, List<Event>> entry : messageMap.entrySet()) {
                    boolean isOk = false;
                    // Up to REPORT_TRY_TIMES attempts per device group, stopping at the first
                    // success.
                    for (int j = 0; !isOk && j < Constants.REPORT_TRY_TIMES; j++) {
                        isOk = pushMessage(entry.getValue());
                    }

                    if (isOk) {
                        // Only delivered events are removed; failed groups stay in the list for
                        // the next flush.
                        remove.addAll(entry.getValue());
                    }
                }
            } catch (Exception e) {
                Logs.error("Message Sender processMessagePaged loop error", e);
                // An exception abandons the remaining pages, but events already delivered are
                // still removed below.
                break;
            }
        }

        try {
            if (remove.size() > 0) {
                // When every event was delivered, clear avoids the equals-based scan that
                // removeAll performs.
                if (remove.size() >= total) {
                    list.clear();
                } else {
                    list.removeAll(remove);
                }
            }
        } catch (Exception e) {
            // If removal throws, the whole list is dropped, undelivered events included.
            if (list != null && list.size() > 0) {
                list.clear();
            }
        }

        // Nothing was delivered, so the loop pauses before trying again.
        if (remove.size() == 0){
            try {
                Thread.sleep(Constants.SLEEP_TIME_WHEN_ERROR_OCCUR);
            } catch (InterruptedException e) {
                active = false;
            }
        }
    }

    private boolean pushMessage(List<Event> messages) {
        // An empty batch counts as delivered.
        if (messages == null || messages.size() == 0) {
            return true;
        }
        boolean rs = false;
        try {
            RequestBody body = RealRequest.buildRequestBody(messages);
            int status = OkHttpServiceImpl.getInstance().postData(ConfigManager.getInstance().getReportUrl(), body).status;
            // Only HTTP 200 counts as success; any other status returns false without logging.
            rs = status == 200;
        } catch (Exception e) {
            if (isSampling()) {
                Logs.error("MessageSender pushMessage error", e);
            }
            rs = false;
        }

        return rs;
    }

    private boolean isTimeInterval() {
        long currentTime = System.currentTimeMillis();

        // For example, with lastTime at 1000, a check at 1000 + REPORT_INTERVAL returns true and
        // resets lastTime to now.
        if (currentTime - lastTime >= Constants.REPORT_INTERVAL) {
            lastTime = System.currentTimeMillis();
            return true;
        }

        return false;
    }

    // Counts every call: true for the first 5, then for every 100th.
    private boolean isSampling() {
        long count = this.pushSampling++;
        // A post-increment means the first call sees 0, so calls 0 to 4 are logged, then 100, 200
        // and so on.
        return (count >= 0L) && (count < 5L) || (count % 100L == 0L);
    }

    @Override
    public String getName() {
        return "MessageSender";
    }

    /**
     * Groups messages by device uuid, keeping their order within each group. A HashMap is used, so
     * the order of groups is unspecified.
     */
    private Map<String, List<Event>> handleMultiDevice(List<Event> messages) {
        Map<String, List<Event>> map = new HashMap<>();

        if (messages == null || messages.size() == 0) {
            return map;
        }

        for (Event message : messages) {
            // Messages without a device of their own fall under the configured default device's
            // uuid.
            String key = ConfigManager.getInstance().getConfig().getDevice().getUuid();
            if (message.hasDevice()) {
                key = message.getDevice().getUuid();
            }
            if (map.get(key) == null) {
                List<Event> list = new ArrayList<>();
                list.add(message);
                map.put(key, list);
            }else {
                map.get(key).add(message);
            }
        }

        return map;
    }
}
