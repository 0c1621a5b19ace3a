package com.dorbefen.locationmanager.data;

/**
 * Which log rows to read: between start and end (epoch ms, 0 = open), in order, at most limit
 * (0 = all).
 */
public class SQLQuery {
    public static final int ORDER_ASC = 1;
    public static final int ORDER_DESC = -1;

    private long start = 0;
    private long end = 0;
    private int order = ORDER_ASC;
    private int limit = 0;

    public static SQLQuery create() {
        return new SQLQuery();
    }

    public SQLQuery setStart(long start) { this.start = start; return this; }
    public SQLQuery setEnd(long end) { this.end = end; return this; }
    public SQLQuery setOrder(int order) { this.order = order; return this; }
    public SQLQuery setLimit(int limit) { this.limit = limit; return this; }

    public long getStart() { return start; }
    public long getEnd() { return end; }
    public int getOrder() { return order; }
    public int getLimit() { return limit; }
}
