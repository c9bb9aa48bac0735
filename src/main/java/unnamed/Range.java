/*
 * Mutable holder of two public int bounds, start and end, both starting at zero.
 */
package unnamed;

public final class Range
{
    public Range() { }

    public int start = 0;
    public int end = 0;
}
