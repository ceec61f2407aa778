package com.elvalio.itelmobiledialer.media;

public class OPUSInterface {

    private static int instanceCounter;

    private native void close(int handle);

    private native int decode(int handle, byte[] encoded, int offset, int length, short[] decoded, int flags);

    private native int encode(int handle, short[] input, int frameSize, byte[] out);

    private native int encodeForBitrate(int handle, short[] input, int frameSize, byte[] out, int bitRate);

    private native void open(int handle, int bitRate, int bw);

    private int handle;


    static {
        System.loadLibrary("opus_codec");
    }


    public OPUSInterface(int bw) {
        handle = instanceCounter++;
        open(handle, 8000, bw);
    }

    public final int encodeFrame(short[] buffer, byte[] encBuffer, int frameSize) {
        // the native codec is shared by all instances
        synchronized (OPUSInterface.class) {
            return encode(handle, buffer, frameSize, encBuffer);
        }
    }
}
