/*
 * Runs the two entry points with standard output captured and checks what they print.
 */
package com.taltavel.autoscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ProgramTest
{
    private static String printedBy(Runnable program)
    {
        // Kept so the finally block restores standard output even if the program throws; otherwise
        // later tests would print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try
        {
            program.run();
        }
        finally
        {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void testProgramPrintsTheDemoTracesCountsAndBaseline()
    {
        String printed = printedBy(() -> com.taltavel.autoscore.Test.main(new String[0]));
        List<Integer> numbers = new ArrayList<>();
        // Collects every digit run in the demo's output, in order.
        Matcher number = Pattern.compile("\\d+").matcher(printed);
        while (number.find())
        {
            numbers.add(Integer.valueOf(number.group()));
        }
        AutoScore autoScore = new AutoScore();
        // A fresh AutoScore, never scored here, must report the demo's acceleration count,
        // deceleration count and baseline, so these results outlive the demo's own instance.
        assertEquals(Arrays.asList((int) autoScore.GetAcceNum(), (int) autoScore.GetDeceNum(),
                (int) autoScore.GetBaseFhr()), numbers);
        // A positive baseline rules out a match on the all-zero, nothing-found results.
        assertTrue(autoScore.GetBaseFhr() > 0);
    }

    @Test
    public void fhrDataMainPrintsItsLine()
    {
        assertEquals("i am FhrData...." + System.lineSeparator(), printedBy(() -> FhrData.main(new String[0])));
    }
}
