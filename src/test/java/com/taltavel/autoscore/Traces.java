package com.taltavel.autoscore;

/**
 * Builds the arrays that GetScore reads: one unsigned byte a sample, two samples a second.
 */
final class Traces
{
    private Traces()
    {
    }

    static byte[] constant(int length, int value)
    {
        return fill(new byte[length], 0, length, value);
    }

    /** Sets trace[from..to-1] to value and returns the trace. */
    static byte[] fill(byte[] trace, int from, int to, int value)
    {
        for (int i = from; i < to; i++)
        {
            // Values 128 to 255 wrap to negative Java bytes and stand for the unsigned sample.
            trace[i] = (byte) value;
        }
        return trace;
    }

    /** Adds a toco rise of 200 samples at 50, peaking at 70 from its middle sample on. */
    static byte[] contraction(byte[] toco, int peak)
    {
        // For a peak at 700 this sets 600..799 to 50, then 700..709 to 70. The 50 fill must run
        // first or it would overwrite the peak.
        return fill(fill(toco, peak - 100, peak + 100, 50), peak, peak + 10, 70);
    }
}
