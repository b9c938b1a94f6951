/*
 * These tests run SoundGenerator under Robolectric and capture each AudioTrack and PCM buffer it
 * writes through a ShadowAudioTrack listener, which is registered before each test and removed
 * after it so listeners do not pile up across tests. The tone test decodes the first buffer as
 * 16-bit samples and checks the level and the spacing of the wave's edges. The stop tests wait for
 * the fade, drain the main looper, then read the track's play state and state.
 */
package net.galvitec.btcontrol702.sound;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class SoundGeneratorTest {
    private final List<AudioTrack> tracks = new ArrayList<>();
    private final List<byte[]> written = new ArrayList<>();
    /**
     * Called for each write; the tests read index 0, so only the first track and buffer are
     * checked.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        tracks.add(track);
        written.add(data);
    };
    private final SoundGenerator generator = new SoundGenerator();

    @Before
    public void listen() {
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void stopListening() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    /** stop() fades out on a thread of its own, then stops and releases on the main looper. */
    private void stopAndFadeOut() throws InterruptedException {
        generator.stop();
        // The fixed wait must outlast the fade; if it ends sooner, idle() runs before the stop is
        // posted and the state checks fail.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
    }

    private static void assertStoppedAndReleased(AudioTrack track) {
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        // STATE_UNINITIALIZED is how a released track shows here.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }

    @Test
    public void toneGenPlaysAFullScaleSquareWaveUntilStopFadesItOut() throws InterruptedException {
        generator.toneGen(440);
        AudioTrack track = tracks.get(0);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        byte[] pcm = written.get(0);
        int rises = 0;
        int lastRise = -1;
        short previous = 0;
        for (int i = 0; i < pcm.length / 2; i++) {
            // Little-endian: the low byte is masked with 0xff so its sign does not spread, and the
            // shifted high byte carries the sign. For example, bytes 0xFF 0x7F give 32767, and
            // 0x01 0x80 give -32767.
            short sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            // No sample may be zero or partial; the wave must sit at either rail.
            assertEquals(32767, Math.abs(sample));
            // Since previous starts at 0, sample 0 can never count as a rise.
            if (previous < 0 && sample > 0) {
                // 44100 / 440 = 100 samples a period; rounding moves an edge by one sample at most.
                assertTrue(lastRise < 0 || Math.abs(i - lastRise - 100) <= 1);
                lastRise = i;
                rises++;
            }
            previous = sample;
        }
        // 10 s of 441000 samples: 4410 periods, the first of which starts rising.
        assertEquals(4409, rises);

        stopAndFadeOut();
        assertStoppedAndReleased(track);
    }

    @Test
    public void aToneOfZeroPlaysNothing() {
        generator.toneGen(0);
        generator.start(0);
        assertTrue(tracks.isEmpty());
    }

    @Test
    public void stopAlsoStopsTheToneOfStart() throws InterruptedException {
        generator.start(880);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(0).getPlayState());
        stopAndFadeOut();
        assertStoppedAndReleased(tracks.get(0));
    }
}
