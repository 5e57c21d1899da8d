package com.taltavel.autoscore;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ScoreTest
{
    private final AutoScore autoScore = new AutoScore();

    private int score(byte[] fhr, byte[] toco)
    {
        return autoScore.GetScore(fhr, toco, (short) 0, (short) fhr.length);
    }

    /**
     * An FHR that swings around level: each period is a quarter at level - amplitude, one at
     * level, one at level + amplitude and one at level again.
     */
    private static byte[] wave(int length, int level, int amplitude, int period)
    {
        byte[] fhr = new byte[length];
        for (int i = 0; i < length; i++)
        {
            // With period 16, samples 0-3 are low, 4-7 at level, 8-11 high and 12-15 at level.
            // Bandwidth is 2 * amplitude.
            int quarter = i % period * 4 / period;
            fhr[i] = (byte) (level + (quarter == 0 ? -amplitude : quarter == 2 ? amplitude : 0));
        }
        return fhr;
    }

    /** Twenty minutes of wave with one acceleration of 25 bpm lasting 30 s. */
    private static byte[] reassuring(int level, int amplitude, int period)
    {
        return Traces.fill(wave(2400, level, amplitude, period), 1000, 1060, level + 25);
    }

    @Test
    public void variabilityCountsWholeMinutesWithSignalAndNoEvent()
    {
        // Each 12 s period starts high, so no minute's first rise is a crossing: 4 cycles a
        // minute. A sample at the level inside the high quarter keeps the sign before it.
        byte[] fhr = Arrays.copyOfRange(wave(1322, 140, 6, 24), 12, 1322);
        for (int i = 0; i + 3 < fhr.length; i += 24)
        {
            fhr[i + 3] = (byte) 140;
        }
        // Minute 3 keeps 99 valid samples and does not count; minute 7 keeps 100 and counts,
        // with a bandwidth of 19 against 12.
        for (int minute : new int[] {3, 7})
        {
            for (int i = minute * 120; i < minute * 120 + 120; i += 24)
            {
                // Four invalid samples in each of five periods leave 100 of 120 valid.
                Traces.fill(fhr, i + 18, i + 22, 0);
            }
        }
        fhr[3 * 120 + 8] = 0;
        fhr[3 * 120 + 1] = (byte) 160;
        fhr[7 * 120 + 1] = (byte) 153;
        // An acceleration in minute 5, a deceleration in minute 9 and a wide last part minute.
        Traces.fill(fhr, 600, 660, 165);
        Traces.fill(fhr, 1104, 1164, 115);
        fhr[1250] = (byte) 160;
        score(fhr, Traces.constant(1310, 10));
        // Seven minutes count: the ten whole minutes less minutes 3, 5 and 9. Six have a bandwidth
        // of 12 (134 to 146), and minute 7 has 153 - 134 = 19.
        assertEquals((6 * 12 + 19) / 7f, autoScore.GetFhrVar(), 0f);
        assertEquals(4f, autoScore.GetFhrCpm(), 0f);
    }

    @Test
    public void reassuringTraceScoresTen()
    {
        assertEquals(10, score(reassuring(140, 6, 16), Traces.constant(2400, 10)));
    }

    @Test
    public void scoreSumsItsFiveItems()
    {
        byte[] flat = Traces.constant(2400, 10);
        // Each table pairs an input with the total score. Neighbouring entries whose totals differ
        // mark an item's boundary, such as baseline 119 scoring 9 and 120 scoring 10.
        int[] levels = {99, 100, 119, 120, 160, 161, 180, 181};
        int[] byLevel = {8, 9, 9, 10, 10, 9, 9, 8};
        for (int i = 0; i < levels.length; i++)
        {
            assertEquals("baseline " + levels[i], byLevel[i], score(reassuring(levels[i], 6, 16), flat));
        }
        int[] amplitudes = {2, 3, 5, 15, 16};
        int[] byBandwidth = {8, 9, 10, 10, 9};
        for (int i = 0; i < amplitudes.length; i++)
        {
            assertEquals("bandwidth " + 2 * amplitudes[i], byBandwidth[i], score(reassuring(140, amplitudes[i], 16), flat));
        }
        int[] periods = {120, 60, 20, 16};
        int[] byCycles = {8, 9, 9, 10};
        for (int i = 0; i < periods.length; i++)
        {
            assertEquals("period " + periods[i], byCycles[i], score(reassuring(140, 6, periods[i]), flat));
        }
        // With no swing and no acceleration, a flat trace scores 4 of 10.
        assertEquals("flat", 4, score(Traces.constant(2400, 140), flat));
        assertEquals("no acceleration", 8, score(wave(2400, 140, 6, 16), flat));
        assertEquals("periodic", 9, score(reassuring(140, 6, 16), Traces.contraction(flat.clone(), 1000)));

        byte[] variable = Traces.fill(reassuring(140, 6, 16), 1500, 1560, 115);
        assertEquals("variable", 9, score(variable, flat));
        // The nadir at 431 is 15.5 s after the contraction peak at 400, so it is late. Together
        // with the variable one, the total drops to 8.
        byte[] lateThenVariable = Traces.fill(Traces.fill(variable, 340, 520, 120), 431, 441, 110);
        assertEquals("late, then variable", 8, score(lateThenVariable, Traces.contraction(flat.clone(), 400)));
        // A nadir 15 s after the peak and 30 s from onset is early, which costs no point.
        byte[] early = Traces.fill(Traces.fill(reassuring(140, 6, 16), 370, 530, 120), 430, 440, 110);
        assertEquals("early", 10, score(early, Traces.contraction(flat.clone(), 400)));
        // 240 samples at 115 last 120 s, which makes the deceleration prolonged.
        byte[] prolonged = Traces.fill(reassuring(140, 6, 16), 1500, 1740, 115);
        assertEquals("prolonged", 8, score(prolonged, flat));
    }
}
