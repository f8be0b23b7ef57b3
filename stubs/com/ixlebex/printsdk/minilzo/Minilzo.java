// Stand-in for the native miniLZO binding: LZO1X-1 compression handed on to org.anarres.lzo (lzo-core).
package com.ixlebex.printsdk.minilzo;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoCompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;

import java.util.Arrays;

public class Minilzo {

    /** The first len bytes of data as one LZO1X block. */
    public static byte[] compress(byte[] data, int len) {
        LzoCompressor compressor = LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null);
        byte[] out = new byte[len + compressor.getCompressionOverhead(len)];
        lzo_uintp outLen = new lzo_uintp();
        compressor.compress(data, 0, len, out, 0, outLen);
        return Arrays.copyOf(out, outLen.value);
    }
}
