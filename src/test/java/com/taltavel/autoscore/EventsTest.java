package com.taltavel.autoscore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EventsTest
{
    private final AutoScore autoScore = new AutoScore();

    private void score(byte[] fhr, byte[] toco, int frameStart)
    {
        // realLen runs the window from frameStart to the end of the arrays.
        autoScore.GetScore(fhr, toco, (short) frameStart, (short) (fhr.length - frameStart));
    }

    @Test
    public void contractionsNeedHeightAndLength()
    {
        // Against a tone of 10: a spike of 29.5 s and a rise of 9 are none; a minute-long
        // contraction, one of exactly 120 s and a hypertonus of 200 s are found.
        byte[] toco = Traces.constant(4800, 10);
        Traces.fill(toco, 600, 659, 50);
        Traces.fill(toco, 1200, 1400, 19);
        // This is 120 samples at 40 peaking at 60. Pos is the first peak sample, 2050; Amp is 60 -
        // 10 = 50; Lasting is 120 / 2 = 60 s.
        Traces.fill(Traces.fill(toco, 2000, 2120, 40), 2050, 2060, 60);
        Traces.fill(Traces.fill(toco, 3000, 3240, 40), 3100, 3110, 70);
        Traces.fill(toco, 3800, 4200, 50);
        // Positions are indices into the arrays, not into the window.
        score(Traces.constant(4800, 140), toco, 200);
        assertEquals(3, autoScore.GetTocoNum());
        assertArrayEquals(new short[] {2050, 3100, 3800}, autoScore.GetTocoPos());
        assertArrayEquals(new short[] {2000, 3000, 3800}, autoScore.GetTocoPosl());
        // Posr is the last sample of the rise, inclusive: 2000 + 120 - 1 = 2119.
        assertArrayEquals(new short[] {2119, 3239, 4199}, autoScore.GetTocoPosr());
        assertArrayEquals(new short[] {50, 60, 40}, autoScore.GetTocoAmp());
        assertArrayEquals(new short[] {60, 70, 50}, autoScore.GetTocoPk());
        assertArrayEquals(new short[] {60, 120, 200}, autoScore.GetTocoLasting());
        // Only the 200 s flat rise is type 2.
        assertArrayEquals(new short[] {1, 1, 2}, autoScore.GetTocoType());
    }

    @Test
    public void accelerationsNeedHeightAndLength()
    {
        // Against a baseline of 140: one acceleration; then 14.5 s at 165, 14 bpm over the
        // baseline, and invalid samples, none of which is one.
        byte[] fhr = Traces.constant(2400, 140);
        // This is 60 samples, or 30 s. Amp is 165 - 140 = 25, Fhr is the peak 165, and Lasting is
        // 30.
        Traces.fill(Traces.fill(fhr, 1000, 1060, 160), 1020, 1030, 165);
        // 29 samples, or 14.5 s, is too short.
        Traces.fill(fhr, 1400, 1429, 165);
        Traces.fill(fhr, 1800, 1900, 154);
        Traces.fill(fhr, 2100, 2160, 230);
        score(fhr, Traces.constant(2400, 10), 0);
        assertEquals(1, autoScore.GetAcceNum());
        assertArrayEquals(new short[] {1020}, autoScore.GetAccePos());
        assertArrayEquals(new short[] {1000}, autoScore.GetAccePosl());
        assertArrayEquals(new short[] {1059}, autoScore.GetAccePosr());
        assertArrayEquals(new short[] {25}, autoScore.GetAcceAmp());
        assertArrayEquals(new short[] {165}, autoScore.GetAcceFhr());
        assertArrayEquals(new short[] {30}, autoScore.GetAcceLasting());
    }

    @Test
    public void acceTypeIsNonePeriodicOrSporadic()
    {
        // A contraction at 990..1099 with no acceleration gives type 0.
        byte[] toco = Traces.fill(Traces.constant(2400, 10), 990, 1100, 50);
        byte[] fhr = Traces.constant(2400, 140);
        score(fhr, toco, 0);
        assertEquals(0, autoScore.GetAcceType());

        // An acceleration whose first sample is the contraction's last is periodic.
        Traces.fill(fhr, 1099, 1159, 165);
        score(fhr, toco, 0);
        assertEquals(1, autoScore.GetAcceType());

        // One more, before the contraction and away from it, makes them sporadic.
        Traces.fill(fhr, 200, 260, 165);
        score(fhr, toco, 0);
        assertEquals(2, autoScore.GetAcceNum());
        assertEquals(2, autoScore.GetAcceType());
    }

    @Test
    public void decelerationsAreEarlyLateVariableOrProlonged()
    {
        // Late (nadir 15.5 s after the contraction's peak), early (15 s after, 30 s from onset),
        // variable without a contraction, variable with a 29.5 s onset, prolonged (120 s) where
        // it would be late, and no signal, which is no deceleration.
        byte[] fhr = Traces.constant(5400, 140);
        byte[] toco = Traces.constant(5400, 10);
        Traces.contraction(toco, 700);
        // The contraction peaks at 700 and the nadir is at 731, 31 samples or 15.5 s later, so it
        // is late. Lasting is 180 / 2 = 90 s.
        Traces.fill(Traces.fill(fhr, 640, 820, 130), 731, 741, 110);
        Traces.contraction(toco, 1700);
        // The nadir is 30 samples after the peak at 1700 and 60 after the onset at 1670. At
        // exactly 15 s and 30 s it is still early.
        Traces.fill(Traces.fill(fhr, 1670, 1830, 130), 1730, 1740, 125);
        // Only 30 samples, or 15 s, yet it is counted as variable with no contraction near.
        Traces.fill(Traces.fill(fhr, 2600, 2630, 120), 2610, 2620, 100);
        Traces.contraction(toco, 3700);
        // Onset 3641 to nadir 3700 is 59 samples, 29.5 s, too quick for early. Its 109 samples
        // give Lasting 54, with the half second dropped.
        Traces.fill(Traces.fill(fhr, 3641, 3750, 120), 3700, 3710, 105);
        Traces.contraction(toco, 4700);
        // 240 samples, or 120 s, make it prolonged even though its nadir is 40 s after the peak.
        Traces.fill(Traces.fill(fhr, 4600, 4840, 120), 4780, 4790, 100);
        Traces.fill(fhr, 5100, 5160, 0);
        score(fhr, toco, 0);
        assertEquals(5, autoScore.GetDeceNum());
        assertArrayEquals(new short[] {2, 1, 3, 3, 4}, autoScore.GetDeceType());
        assertArrayEquals(new short[] {731, 1730, 2610, 3700, 4780}, autoScore.GetDecePos());
        assertArrayEquals(new short[] {640, 1670, 2600, 3641, 4600}, autoScore.GetDecePosl());
        assertArrayEquals(new short[] {819, 1829, 2629, 3749, 4839}, autoScore.GetDecePosr());
        assertArrayEquals(new short[] {30, 15, 40, 35, 40}, autoScore.GetDeceAmp());
        assertArrayEquals(new short[] {110, 125, 100, 105, 100}, autoScore.GetDeceFhr());
        assertArrayEquals(new short[] {90, 80, 15, 54, 120}, autoScore.GetDeceLasting());
    }

    @Test
    public void secondCallReplacesTheFirstCallsResults()
    {
        // One acceleration at 165, one 30 s deceleration to 115 and one contraction make three
        // events.
        byte[] fhr = Traces.fill(Traces.constant(2400, 140), 1000, 1060, 165);
        Traces.fill(fhr, 1500, 1560, 115);
        byte[] toco = Traces.fill(Traces.constant(2400, 10), 990, 1100, 50);
        score(fhr, toco, 0);
        assertEquals(3, autoScore.GetAcceNum() + autoScore.GetDeceNum() + autoScore.GetTocoNum());

        // A shorter, quiet trace must clear every count, array and type, and resize the baseline
        // array.
        score(Traces.constant(1200, 140), Traces.constant(1200, 10), 0);
        assertEquals(0, autoScore.GetAcceNum() + autoScore.GetDeceNum() + autoScore.GetTocoNum());
        assertEquals(0, autoScore.GetAcceType());
        assertEquals(0, autoScore.GetAccePos().length + autoScore.GetDecePos().length + autoScore.GetTocoPos().length);
        assertEquals(1200, autoScore.GetBaseFhrArray().length);
    }
}
