package com.valmeren.util;

/**
 * Random ordering, used to spread load over equivalent targets.
 */
public class Random
{
    private static final java.util.Random random = new java.util.Random();

    /**
     * Fills target with the elements of source in a random order. source is left as it is.
     */
    public static void swapRandom(Object[] source, Object[] target)
    {
        System.arraycopy(source, 0, target, 0, source.length);
        // Fisher-Yates shuffle: every order is equally likely. target must be at least as long as
        // source, and any extra elements of target are shuffled in too.
        for (int i = target.length - 1; i > 0; i--)
        {
            int j = random.nextInt(i + 1);
            Object swap = target[i];
            target[i] = target[j];
            target[j] = swap;
        }
    }
}
