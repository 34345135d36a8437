package com.telvifen.cubism.doc.animation.movie.track;

import com.telvifen.core.CopyParam;
import com.telvifen.core.ICopyable;
import com.telvifen.cubism.doc.animation.CSceneSource;
import com.telvifen.cubism.doc.animation.movie.core.CMvMovieInfo;
import com.telvifen.cubism.doc.animation.movie.track.resource.CResource_Linked_Sound;
import com.telvifen.cubism.doc.animation.movie.track.resource.ICResourceRef;
import com.telvifen.cubism.doc.animation.movie.track.resource.event.CResourceEvent;
import com.telvifen.graphics3d.type.GVector2;
import com.telvifen.serialize.DontSerialize;
import com.telvifen.serialize.SerializableClass;
import com.telvifen.type.CTrackGuid;
import jp.lanlanex.framework.progress.Progress;
import jp.lanlanex.movie.core.Movie;
import jp.lanlanex.movie.core.audio.AudioBuffer;
import jp.lanlanex.movie.quicktime.MovieSoundLevel;

/**
 * A track playing a sound file (a linked {@link CResource_Linked_Sound}). The sound begins at
 * {@link #getStartFrame()} of the scene; the track's start and end trim what is heard. Its
 * loudness over time ({@link #getSoundLevel}) is what lip sync is keyed from.
 */
@SerializableClass
public class CMvTrack_JavaSoundTrack_Source extends ICMvTrack_Linked<Object> {

    /** The frame of the scene where the sound begins. */
    private int startFrame;

    /**
     * Not saved; rebuilt on demand from the sound.
     */
    @DontSerialize
    private transient MovieSoundLevel soundLevel;

    @DontSerialize
    private transient Float waveMaxVolume;

    @Deprecated
    public CMvTrack_JavaSoundTrack_Source() {
        super();
    }

    /**
     * A track for [resource] in [sceneSource], as long as the sound at the frame rate of
     * [movieInfo], placed at [origin].
     */
    public CMvTrack_JavaSoundTrack_Source(CSceneSource sceneSource, String name, CResource_Linked_Sound<?> resource,
                                          CMvMovieInfo movieInfo, GVector2 origin) {
        super(sceneSource, name, new CTrackGuid());
        // Set before getSoundMovie, which reads the resource through getResourceRef.
        setResource(castResource(resource));
        setOriginPoint(origin);
        Movie movie = getSoundMovie();
        if (movie != null) {
            try {
                // Rounds up so a partial last frame is kept: 2.5 s at 30 fps is 75 frames, and
                // 2.51 s is 76.
                setDuration((int) Math.ceil(movie.durationSeconds() * movieInfo.getFps()));
            } catch (Exception e) {
                // If the sound's length cannot be read, the track takes the movie's duration.
                setDuration(movieInfo.getDuration());
            }
        } else {
            // The same fallback applies when the sound cannot be read at all.
            setDuration(movieInfo.getDuration());
        }
        setup(sceneSource);
    }

    @SuppressWarnings("unchecked")
    private static ICResourceRef<Object> castResource(ICResourceRef<?> resource) {
        return (ICResourceRef<Object>) resource;
    }

    public int getStartFrame() {
        return startFrame;
    }

    public void setStartFrame(int startFrame) {
        this.startFrame = startFrame;
    }

    @Override
    public boolean isVisualTrack() {
        // A sound track is not drawn.
        return false;
    }

    @Override
    public boolean isSoundTrack() {
        return true;
    }

    /** The sound resource of the track. */
    public ICResourceRef<Object> getMovieRef() {
        return getResourceRef();
    }

    /** The sound, or null when its file cannot be read. */
    public Movie getSoundMovie() {
        ICResourceRef<Object> ref = getResourceRef();
        // The data is not read when the reference is invalid.
        if (!ref.isValid()) {
            return null;
        }
        Object data = ref.getData();
        return data instanceof Movie ? (Movie) data : null;
    }

    /** The loudness over time measured so far, or null before {@link #getSoundLevel(Progress)} ran. */
    public MovieSoundLevel getSoundLevel() {
        return soundLevel;
    }

    /** Measures the loudness of the sound (once; later calls give the same result). */
    public MovieSoundLevel getSoundLevel(Progress progress) {
        // Measured once. When there is no audio the result stays null, and the next call tries
        // again.
        if (soundLevel == null) {
            Movie movie = getSoundMovie();
            AudioBuffer buffer = movie == null ? null : movie.getAudioBuffer();
            if (buffer != null) {
                soundLevel = new MovieSoundLevel(buffer, progress);
            }
        }
        return soundLevel;
    }

    /** The largest sample magnitude of the sound (16-bit scale), for drawing its waveform. */
    public float getWaveMaxVolume() {
        if (waveMaxVolume == null) {
            float max = 0f;
            Movie movie = getSoundMovie();
            AudioBuffer buffer = movie == null ? null : movie.getAudioBuffer();
            if (buffer != null) {
                byte[] data = buffer.getData();
                // Sample width in bytes, at least 1 so the loop always advances.
                int bytes = Math.max(1, buffer.getFormat().getSampleSizeInBits() / 8);
                boolean bigEndian = buffer.getFormat().isBigEndian();
                // Stops before a trailing partial sample.
                for (int i = 0; i + bytes - 1 < data.length; i += bytes) {
                    int sample;
                    if (bytes == 2) {
                        // Signed 16 bit: the high byte keeps its sign and the low byte is masked
                        // to 0..255. Big-endian bytes 0xFF, 0x38 give -200.
                        sample = bigEndian ? (data[i] << 8) | (data[i + 1] & 0xff) : (data[i + 1] << 8) | (data[i] & 0xff);
                    } else {
                        // For other widths only the first byte of each sample is used, as a signed
                        // value times 256.
                        sample = data[i] << 8;
                    }
                    // Math.abs(-32768) is 32768, so the maximum can reach 32768.
                    max = Math.max(max, Math.abs(sample));
                }
            }
            // Cached even when it is 0 (no audio), so the scan runs only once per sound.
            waveMaxVolume = max;
        }
        return waveMaxVolume;
    }

    /** Links the track to [resource] (another sound file); the loudness is measured again. */
    public void replaceSoundResource(CResource_Linked_Sound<?> resource) {
        setResource(castResource(resource));
        // Cleared so the new sound is measured on the next read.
        soundLevel = null;
        waveMaxVolume = null;
        resetName();
        setDirty();
    }

    @Override
    public void reloadPerformed(CResourceEvent re) {
        // Cleared before the base class handles the reload, so later reads measure the reloaded
        // sound.
        soundLevel = null;
        waveMaxVolume = null;
        super.reloadPerformed(re);
    }

    @Override
    public ICMvTrack_Instance createInstance() {
        return new CMvTrack_JavaSoundTrack_Instance(this);
    }

    @Override
    public CMvTrack_JavaSoundTrack_Source deepCopy(CopyParam param) {
        CMvTrack_JavaSoundTrack_Source copy = new CMvTrack_JavaSoundTrack_Source();
        copy.reinit(this, param);
        return copy;
    }

    @Override
    public void reinit(ICopyable source, CopyParam param) {
        if (!(source instanceof CMvTrack_JavaSoundTrack_Source)) {
            throw new IllegalStateException("reinit type mismatch : " + source);
        }
        super.reinit(source, param);
        CMvTrack_JavaSoundTrack_Source src = (CMvTrack_JavaSoundTrack_Source) source;
        set_resourceGuid(src.get_resourceGuid());
        // The loudness caches are not copied; the copy measures again on its first read.
        this.startFrame = src.startFrame;
    }
}
