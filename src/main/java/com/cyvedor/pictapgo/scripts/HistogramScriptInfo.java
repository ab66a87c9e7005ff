package com.cyvedor.pictapgo.scripts;

/**
 * Holds the compiled bitcode of the histogram_equalization script.
 * The .rs source and its bitcode are not in the repository, so both getters return an empty placeholder array.
 */
public class HistogramScriptInfo
{
    public static byte[] getBitCode32() {
        return new byte[0];
    }

    public static byte[] getBitCode64() {
        return new byte[0];
    }
}
