/*
 * Writes more than six characters and checks that only the latest six remain.
 */
package com.alretia.util;

import static org.junit.Assert.*;

import org.junit.Test;

/** QueueWriter keeps only the last N characters. */
public class QueueWriterTest {

    @Test
    public void keepsTheLastCharactersWritten() {
        QueueWriter writer = new QueueWriter(6);
        writer.print("abc");
        writer.println(null);
        // "abc" plus "null\n" is eight characters, so the last six are "cnull\n".
        assertEquals("cnull\n", writer.toString());
        writer.print("0123456789");
        // Ten digits alone exceed six, so only "456789" remains.
        assertEquals("456789", writer.toString());
    }
}
