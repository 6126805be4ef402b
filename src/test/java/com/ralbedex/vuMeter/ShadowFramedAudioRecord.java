package com.ralbedex.vuMeter;

import android.media.AudioRecord;

import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's ShadowAudioRecord answers getMinBufferSize with 22050 bytes for 16-bit audio at
 * 44100 Hz, mono or stereo. That is no whole number of 4-byte stereo frames, so AudioRecord refuses
 * it and no stereo recorder can be built. This shadow answers a quarter second of whole frames, as
 * a device does, and reads from the source given to ShadowAudioRecord.setSourceProvider.
 */
@Implements(AudioRecord.class)
public class ShadowFramedAudioRecord {

    @RealObject
    AudioRecord audioRecord;

    @Implementation
    protected static int native_get_min_buff_size(int rate, int channelCount, int format) {
        return rate / 4 * channelCount * 2;
    }

    @Implementation
    protected int native_read_in_short_array(short[] buffer, int offset, int size, boolean blocking) {
        AtomicReference<ShadowAudioRecord.AudioRecordSourceProvider> provider =
                ReflectionHelpers.getStaticField(ShadowAudioRecord.class, "audioRecordSourceProvider");
        return provider.get().get(audioRecord).readInShortArray(buffer, offset, size, blocking);
    }
}
