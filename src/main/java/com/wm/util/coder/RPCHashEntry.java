package com.wm.util.coder;

/**
 * A bucket entry of RPCHash.
 */
final class RPCHashEntry {
    int hc;
    Object key;
    int value;
    RPCHashEntry next;
}
