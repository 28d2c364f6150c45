/*
 * Robolectric tests for WriteToFile: writeArray's file is polled until it holds the expected bytes
 * and then read back line by line, and generateFileName is checked against a fixed date.
 */
package com.example.bbsaturationlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WriteToFileTest {

    @Test
    public void writeArrayWritesOneValueALine() throws Exception {
        // Every phone has a Download folder; Robolectric's external storage has none.
        new File(Constants.WRITE_DEFAULT_PATH).getParentFile().mkdirs();
        new WriteToFile().writeArray(new Double[] {1.5, -2.0, 97.25}, "samples");

        File file = new File(Constants.WRITE_DEFAULT_PATH, "samples.txt");
        long deadline = System.currentTimeMillis() + 10000;
        // Polls by length because the writing can finish after writeArray returns; the expected
        // text is 15 characters.
        while (file.length() < "1.5\n-2.0\n97.25\n".length()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
        assertEquals(Arrays.asList("1.5", "-2.0", "97.25"), Files.readAllLines(file.toPath()));
    }

    @Test
    public void generateFileNamePutsTheGivenDateBeforeTheSign() {
        // GregorianCalendar months start at 0, so 3 is April: day 03, month 04, year 2025, then
        // 05:06:07, followed by the sign and ".txt".
        assertEquals("03042025050607RED.txt",
                new WriteToFile().generateFileName("RED", new GregorianCalendar(2025, 3, 3, 5, 6, 7).getTime()));
    }
}
