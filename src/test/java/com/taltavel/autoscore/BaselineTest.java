/*
 * Checks the per-sample and overall FHR baselines and the empty results that AutoScore gives, by
 * scoring synthetic traces through GetScore and then reading its getters. All tests share one
 * instance and assert only on the latest call.
 */
package com.taltavel.autoscore;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class BaselineTest
{
    private final AutoScore autoScore = new AutoScore();

    private void score(byte[] fhr, byte[] toco, int frameStart, int realLen)
    {
        autoScore.GetScore(fhr, toco, (short) frameStart, (short) realLen);
    }

    /**
     * Indices count from the window's start, not from the arrays'.
     */
    private void assertBaseline(int expected, int from, int to)
    {
        short[] baseline = autoScore.GetBaseFhrArray();
        for (int i = from; i < to; i++)
        {
            assertEquals("baseline(" + i + ")", expected, baseline[i]);
        }
    }

    @Test
    public void steadyTraceWithShortRiseHasItsLevelAsBaseline()
    {
        // i % 5 cycles through 138..142, middle 140; the rise to 170 at 500..619 lasts 60 s and
        // must not move the baseline.
        byte[] fhr = new byte[1200];
        for (int i = 0; i < fhr.length; i++)
        {
            fhr[i] = (byte) (138 + i % 5);
        }
        Traces.fill(fhr, 500, 620, 170);
        score(fhr, new byte[1200], 0, 1200);
        assertEquals(1200, autoScore.GetBaseFhrArray().length);
        assertBaseline(140, 0, 1200);
        assertEquals(140, autoScore.GetBaseFhr());
    }

    @Test
    public void baselineTakesLowerMedianCarriesOverGapsAndRoundsHalfUp()
    {
        // Equal halves at 140 and 141: with the switch at 601 the per-sample mean is
        // (601*140+399*141)/1000 = 140.399, which rounds to 140.
        byte[] evenStep = Traces.fill(Traces.constant(1000, 140), 500, 1000, 141);
        score(evenStep, new byte[1000], 0, 1000);
        assertBaseline(140, 0, 601);
        assertBaseline(141, 601, 1000);
        assertEquals(140, autoScore.GetBaseFhr());

        // Here the switch falls at 800, so the mean is 140.5 and rounds half up to 141.
        byte[] step = Traces.fill(Traces.constant(1600, 140), 800, 1600, 141);
        score(step, new byte[1600], 0, 1600);
        assertBaseline(140, 0, 800);
        assertBaseline(141, 800, 1600);
        assertEquals(141, autoScore.GetBaseFhr());

        // Signal only at 1000..1299: the first 400 samples stay 0, the 140 carries on to the end,
        // and the zeros do not pull the overall value down.
        byte[] gaps = Traces.fill(new byte[3300], 1000, 1300, 140);
        score(gaps, new byte[3300], 0, 3300);
        assertBaseline(0, 0, 400);
        assertBaseline(140, 400, 3300);
        assertEquals(140, autoScore.GetBaseFhr());
    }

    @Test
    public void frameStartAndRealLenSelectAWindowCutToTheShorterArray()
    {
        // The 1800-sample toco cuts window 1000..1999 to 1000..1799, 800 samples all inside the
        // 130 stretch.
        byte[] fhr = Traces.fill(Traces.constant(3000, 180), 1000, 2000, 130);
        score(fhr, new byte[1800], 1000, 1000);
        assertEquals(800, autoScore.GetBaseFhrArray().length);
        assertBaseline(130, 0, 800);
        assertEquals(130, autoScore.GetBaseFhr());
    }

    private void assertNothingFound(int windowLength) throws Exception
    {
        assertEquals(0, autoScore.GetBaseFhr());
        assertEquals(windowLength, autoScore.GetBaseFhrArray().length);
        assertBaseline(0, 0, windowLength);
        assertEquals(0, autoScore.GetAcceNum() + autoScore.GetDeceNum() + autoScore.GetTocoNum());
        assertEquals(0, autoScore.GetAcceType());
        assertEquals(0f, autoScore.GetFhrVar(), 0f);
        assertEquals(0f, autoScore.GetFhrCpm(), 0f);
        // Any other public short[] getter, found by reflection, must return an empty array.
        for (Method getter : AutoScore.class.getMethods())
        {
            if (getter.getReturnType() == short[].class && !getter.getName().equals("GetBaseFhrArray"))
            {
                assertEquals(getter.getName(), 0, ((short[]) getter.invoke(autoScore)).length);
            }
        }
    }

    @Test
    public void noSignalOrNoWindowFindsNothing() throws Exception
    {
        // Zero FHR scores 0 and hides even the toco rise at 400..599.
        byte[] toco = Traces.fill(new byte[1000], 400, 600, 80);
        assertEquals(0, autoScore.GetScore(new byte[1000], toco, (short) 0, (short) 1000));
        assertNothingFound(1000);

        byte[] fhr = Traces.constant(1000, 140);
        // A negative length leaves an empty window.
        assertEquals(0, autoScore.GetScore(fhr, toco, (short) 0, (short) -1));
        assertNothingFound(0);
    }

    @Test
    public void stringsNameTheLibrary()
    {
        assertEquals("AutoScore 1.0", autoScore.stringFromJNI());
        assertEquals("AutoScore: no further strings", autoScore.unimplementedStringFromJNI());
    }
}
