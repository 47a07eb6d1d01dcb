/*
 * Holds a mode, lock stamp, key and MTTxContext, with an id fixed at construction as the context's
 * string followed by the key.
 */
package com.wm.util.queue;

class Entry {
    public int gMode;
    public String gLockStamp;
    public String gKey;
    public MTTxContext gCtx;
    private String gId;

    Entry() {
        gMode = 1;
        gLockStamp = null;
        gKey = null;
        gCtx = null;
        gId = null;
    }

    Entry(MTTxContext ctx, String key, int mode, String lockStamp) {
        gMode = mode;
        gLockStamp = lockStamp;
        gKey = key;
        gCtx = ctx;
        gId = getId(key, ctx);
    }
    
    public String getId() {
        return gId;
    }

    /**
     * Example: a context printing as T7 and the key q give T7q; a null ctx throws
     * NullPointerException.
     */
    public static String getId(String key, MTTxContext ctx) {
        return ctx.toString() + key;
    }
}
