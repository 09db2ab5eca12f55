/*
 * Collects printed text in a StringBuffer and keeps only its last bs characters. print and println
 * append text, writing null as "null", and then call checkSize, which drops characters from the
 * front.
 */
package com.alretia.util;

/**
 * 缓冲队列大小为 bs, 超出时丢弃最早的内容
 */
public class QueueWriter {

    private StringBuffer buf;
    /**
     * Maximum number of characters kept; the limit counts characters, not lines.
     */
    private int bs;

    public QueueWriter(int bufferSize) {
        this.buf = new StringBuffer();
        this.bs = bufferSize;
    }

    public void print(Object o) {
        String s;
        if (o == null) {
            s = "null";
        } else {
            s = o.toString();
        }
        buf.append(s);
        checkSize();
    }

    public void println(Object o) {
        String s;
        if (o == null) {
            s = "null";
        } else {
            s = o.toString();
        }
        buf.append(s);
        buf.append("\n");
        // Trimming runs after the newline is added, so the kept tail may begin partway through a
        // line.
        checkSize();
    }

    public String toString() {
        return buf.toString();
    }

    public void clear() {
        buf.delete(0, buf.length());
    }

    private void checkSize() {
        int len = buf.length();
        // Example: with bs 5, "abcd" plus print("xyz") gives "abcdxyz", length 7, so the first 2
        // characters go and "cdxyz" remains. With bs 0, every write leaves the buffer empty.
        if (len > bs) {
            // 超出则删除最早部分
            buf.delete(0, len - bs);
        }
    }

}
