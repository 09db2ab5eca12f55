/*
 * Plain mutable holder of four public int fields, start, end, limit and count, with no logic.
 */
package com.alretia.util;

public class PageInfo {
    public int start;
    public int end;
    public int limit;
    public int count;
}
