package net.galvitec.btcontrol702.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class SoundGenerator {
    private AudioTrack audioTrack;
    private final int sampleRate = 44100;
    private final int numSamples = 441000;
    private final double sample[] = new double[numSamples];
    private final byte generatedSnd[] = new byte[2 * numSamples];
    private List<AudioTrack> audioTracks = new ArrayList<>();

    public void start(int freqOfTone) {
        // The same as toneGen: a frequency of 0 is ignored, and the track goes on the list that
        // stop() walks.
        toneGen(freqOfTone);
    }

    /**
     * The volume drops in ten steps of 0.1, about 1 ms apart. The stop and release are posted
     * after the last volume change, so the track is released only after the fade. The track is
     * then unusable.
     */
    private void fadeOutAndStop(final AudioTrack audioTrack) {
        final Handler handler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                float volume = 1.0f;
                while (volume > 0.0f) {
                    try {
                        Thread.sleep(1); // Delay between fade-out steps
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    volume -= 0.1f; // Step size for volume reduction
                    if (volume < 0.0f) {
                        volume = 0.0f;
                    }

                    final float finalVolume = volume;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            audioTrack.setVolume(finalVolume);
                        }
                    });
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        audioTrack.stop();
                        audioTrack.release();
                    }
                });
            }
        }).start();
    }

    public void stop() {
        // Fades every track that start() or toneGen() added.
        for (AudioTrack audioTrack : audioTracks) {
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                fadeOutAndStop(audioTrack);
            }
        }
        audioTracks.clear();
    }

    public void toneGen(int freqOfTone) {
        // A frequency of 0 is ignored, which also avoids dividing by zero when the period is
        // worked out.
        if (freqOfTone != 0) {
            // Generate sound tones here
            initSound(freqOfTone);
            if (audioTrack != null) {
                audioTrack.play();
                audioTracks.add(audioTrack);
            }
        }
    }

    private void initSound(int freq) {
        // Square wave: the sign of a sine at the given frequency
        for (int i = 0; i < numSamples; ++i) {
            // The period in samples is sampleRate / freq in integer division, for example 44100 /
            // 440 = 100, so the pitch is rounded. A freq above 44100 gives a period of 0 and
            // throws ArithmeticException.
            sample[i] = Math.sin(2.0 * Math.PI * i / (sampleRate / freq));
            if (sample[i] < 0) {
                sample[i] = -1;
            } else {
                sample[i] = 1;
            }
        }

        int idx = 0;
        for (final double dVal : sample) {
            // Scale to maximum amplitude
            final short val = (short) (dVal * Short.MAX_VALUE);
            // In 16-bit PCM format, audio is expected as signed short values (e.g., PCM_16)
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            // Little-endian order: low byte first, then high byte, as 16-bit PCM expects. Full
            // scale is ±32767.
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

        // The buffer size is the full byte length, which static mode needs so one write holds the
        // whole tone.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, generatedSnd.length, AudioTrack.MODE_STATIC);
        audioTrack.write(generatedSnd, 0, generatedSnd.length);
    }
}
