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
            trace[i] = (byte) value;
        }
        return trace;
    }
}
