package jp.lanlanex.movie.core.audio;

import javax.sound.sampled.AudioFormat;

/** Decoded sound: the sample bytes and their format. */
public class AudioBuffer {

    /**
     * Kept as passed, not copied: both getters return this same array.
     */
    private final byte[] data;

    private final AudioFormat format;

    public AudioBuffer(byte[] data, AudioFormat format) {
        this.data = data;
        this.format = format;
    }

    /** The samples, frame after frame, as {@link #getFormat()} lays them out. */
    public byte[] getData() {
        return data;
    }

    /**
     * Returns the same array as getData().
     */
    public byte[] getBytes() {
        return data;
    }

    public AudioFormat getFormat() {
        return format;
    }
}
