/*
 * Lists the three filtering policies with integer codes 0 to 2 and maps a code back to its
 * constant.
 */
package com.dorbefen.locationmanager.coroutines;

public enum FilterPolicy {
    PassThrough(0),
    Adjust(1),
    Conservative(2);

    public static FilterPolicy[] allPolicies() {
        return new FilterPolicy[] {
                PassThrough, Adjust, Conservative
        };
    }

    public static FilterPolicy fromCode(int mode) {
        for (FilterPolicy f : values()) if (f.code == mode) return f;
        // Any unmatched code, such as 7 or -1, falls back to Conservative.
        return Conservative;
    }

    public final int code;
    FilterPolicy(int code) { this.code = code; }
}
