package com.wm.util.coder;

/**
 * A bucket entry of IDataCoderHash.
 */
final class IDataCoderHashEntry {
    int hc;
    Object key;
    int value;
    IDataCoderHashEntry next;
}
