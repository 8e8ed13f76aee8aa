/*
 * Mutable record of one span: its ids and name, start and end times, parent link, flags, local
 * endpoint, status, and the lists and maps that collect annotations, infos and context entries.
 * Tracer fills it while it is current, and flush sets the end time and hands it to the collector.
 * Only the child counter is atomic; every other field and collection is plain.
 */
package com.meituan.mtrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 一次跨进程调用(span)的基本监控信息
 */
public class Span {
    private final String traceId;
    private final String spanId;
    private final String spanName;
    /**
     * Counter behind nextSpanNum; being atomic, concurrent callers each get a distinct number.
     */
    private final AtomicInteger spanNum = new AtomicInteger();
    /**
     * Taken when the object is constructed, so the span starts at its creation.
     */
    private final long start = System.currentTimeMillis();
    /**
     * Stays 0 until setEnd is called, so 0 means the span has not ended.
     */
    private long end;
    /**
     * Only setParent writes this; every constructor leaves it null.
     */
    private Span parent;
    private boolean virtual;
    private boolean debug;
    private boolean force;
    private String localAppKey;
    /**
     * Filled together by setLocal; until then the ip is null and the port is 0.
     */
    private String localIp;
    private int localPort;
    private String infraName;
    /**
     * Starts as SUCCESS, so only an explicit setStatus marks EXCEPTION.
     */
    private Tracer.STATUS status = Tracer.STATUS.SUCCESS;
    private final List<KVAnnotation> annotations = new ArrayList<KVAnnotation>();
    private final List<KVAnnotation> infos = new ArrayList<KVAnnotation>();
    private final Map<String, String> foreverContext = new HashMap<String, String>();
    private final Map<String, String> localOneStepContext = new HashMap<String, String>();
    private final Map<String, String> remoteOneStepContext = new HashMap<String, String>();

    /**
     * Makes a root span whose name is null.
     */
    public Span() {
        this(null);
    }

    /**
     * A root span: a fresh trace id, span id "0".
     */
    public Span(String spanName) {
        // A UUID string has 36 characters; removing its four hyphens leaves a 32-character hex
        // trace id.
        this(UUID.randomUUID().toString().replace("-", ""), "0", spanName);
    }

    /**
     * Takes both ids as given without checks, so null ids stay null.
     */
    public Span(String traceId, String spanId, String spanName) {
        this.traceId = traceId;
        this.spanId = spanId;
        this.spanName = spanName;
    }

    /**
     * Numbers this span's children 1, 2, 3...
     */
    public int nextSpanNum() {
        // The first call returns 1, the second 2, and so on, because the counter starts at 0 and
        // is incremented before it is read.
        return spanNum.incrementAndGet();
    }

    public void setLocal(String appKey, String ip, int port) {
        this.localAppKey = appKey;
        this.localIp = ip;
        this.localPort = port;
    }

    public void addAnnotation(String key, String value, long timestamp) {
        // Entries are appended in call order, and repeated keys are all kept.
        annotations.add(new KVAnnotation(key, value, timestamp));
    }

    public void addInfo(String key, String value, long timestamp) {
        infos.add(new KVAnnotation(key, value, timestamp));
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public String getSpanName() {
        return spanName;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    /**
     * Tracer.flush passes the current time here; end minus start is the span's duration in
     * milliseconds.
     */
    public void setEnd(long end) {
        this.end = end;
    }

    public Span getParent() {
        return parent;
    }

    public void setParent(Span parent) {
        this.parent = parent;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public String getLocalAppKey() {
        return localAppKey;
    }

    public String getLocalIp() {
        return localIp;
    }

    public int getLocalPort() {
        return localPort;
    }

    public String getInfraName() {
        return infraName;
    }

    public void setInfraName(String infraName) {
        this.infraName = infraName;
    }

    public Tracer.STATUS getStatus() {
        return status;
    }

    public void setStatus(Tracer.STATUS status) {
        this.status = status;
    }

    /**
     * Returns the live list, so anything added through it becomes part of the span.
     */
    public List<KVAnnotation> getAnnotations() {
        return annotations;
    }

    public List<KVAnnotation> getInfos() {
        return infos;
    }

    /**
     * The three context maps are returned live as well, so callers fill them directly.
     */
    public Map<String, String> getForeverContext() {
        return foreverContext;
    }

    public Map<String, String> getLocalOneStepContext() {
        return localOneStepContext;
    }

    public Map<String, String> getRemoteOneStepContext() {
        return remoteOneStepContext;
    }

    /**
     * A key and value recorded at a time.
     */
    public static class KVAnnotation {
        /**
         * All fields are final, so an entry never changes after it is added.
         */
        private final String key;
        private final String value;
        private final long timestamp;

        public KVAnnotation(String key, String value, long timestamp) {
            this.key = key;
            this.value = value;
            this.timestamp = timestamp;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
