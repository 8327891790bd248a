/*
 * Holds one sample of counters and a string, writes it out as JSON, and reuses instances through a
 * static free list. newInstance pops a pooled object or allocates a new one. recycle zeroes the
 * fields and pushes the object back while the pool holds fewer than 50, with both pool operations
 * done under one lock.
 */
package com.tencent.qqlivetv.capability.logic;

/**
 * 性能数据采样
 *
 */
public class CapabilityLevel {

    public long cctt;
    public int cbt;
    public float cbr;
    public long cbtt;
    public long cbat;
    public float caf;
    public float cfd;
    public float cfbr;
    public int clfl, ccfl;
    public int cll, ccl;
    public String cclrs;

    /**
     * Link to the next free instance while the object is pooled; null while it is in use.
     */
    CapabilityLevel next;

    private static CapabilityLevel sPool;

    private static final Object sPoolSync = new Object();

    private static int sPoolSize = 0;

    private static final int MAX_POOL_SIZE = 50;

    public CapabilityLevel() {
        cctt = 0;
        cbt = 0;
        cbr = 0;
        cbtt = 0;
        cbat = 0;
        caf = 0;
        cfd = 0;
        cfbr = 0;
        clfl = 0;
        ccfl = 0;
        cll = 0;
        ccl = 0;
        cclrs = "";
    }

    /**
     * Pops the head of the free list under sPoolSync and clears the returned object's next, so it
     * no longer points into the pool.
     */
    public static CapabilityLevel newInstance() {
        CapabilityLevel bm;
        synchronized (sPoolSync) {
            if (sPool != null) {
                bm = sPool;
                sPool = bm.next;
                bm.next = null;
                sPoolSize--;
                return bm;
            }
        }
        return new CapabilityLevel();
    }

    /**
     * Every value, numeric or not, is written as a quoted string. For example, a fresh instance
     * gives {"cctt":"0","cbt":"0","cbr":"0.0",...,"cclrs":""}.
     */
    public String toString() {
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("\"cctt\":").append("\"").append(cctt).append("\"").append(",");
        json.append("\"cbt\":").append("\"").append(cbt).append("\"").append(",");
        json.append("\"cbr\":").append("\"").append(cbr).append("\"").append(",");
        json.append("\"cbtt\":").append("\"").append(cbtt).append("\"").append(",");
        json.append("\"cbat\":").append("\"").append(cbat).append("\"").append(",");
        json.append("\"caf\":").append("\"").append(caf).append("\"").append(",");
        json.append("\"cfd\":").append("\"").append(cfd).append("\"").append(",");
        json.append("\"cfbr\":").append("\"").append(cfbr).append("\"").append(",");
        json.append("\"clfl\":").append("\"").append(clfl).append("\"").append(",");
        json.append("\"ccfl\":").append("\"").append(ccfl).append("\"").append(",");
        json.append("\"cll\":").append("\"").append(cll).append("\"").append(",");
        json.append("\"ccl\":").append("\"").append(ccl).append("\"").append(",");
        json.append("\"cclrs\":").append("\"").append(cclrs).append("\"");
        json.append("}");

        return json.toString();
    }

    /**
     * After this call the object may be handed out again by newInstance, so the caller must drop
     * its reference. Once 50 objects are pooled, any extra ones are left for the garbage
     * collector.
     */
    public void recycle() {
        this.cctt = 0;
        this.cbt = 0;
        this.cbr = 0;
        this.cbtt = 0;
        this.cbat = 0;
        this.caf = 0;
        this.cfd = 0;
        this.cfbr = 0;
        this.clfl = 0;
        this.ccfl = 0;
        this.cll = 0;
        this.ccl = 0;
        this.cclrs = "";

        synchronized (sPoolSync) {
            if (sPoolSize < MAX_POOL_SIZE) {
                next = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }
}
