/*
 * Grants every audio policy at once, with a fixed registration id and success, where Android's
 * audio service can refuse a registration; a capture sink is a plain recording in the mix's
 * format.
 */
package shadows;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiopolicy.AudioMix;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Stand-in for the system's audio policy service, which Robolectric does not provide: it grants
 * the audio policy that playback capture registers, so that capture of the system's sound can be
 * set up, and hands the policy's capture back as a recording in the mix's format. Everything else
 * is Robolectric's own AudioManager shadow.
 */
@Implements(AudioManager.class)
public class StandInAudioManager extends ShadowAudioManager {

    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        policy.setRegistration("stand-in-policy");
        return AudioManager.SUCCESS;
    }

    /** The policy's side: the capture of what the mix plays, as a recording in its format. */
    @Implements(AudioPolicy.class)
    public static class Policy {
        @Implementation
        protected AudioRecord createAudioRecordSink(AudioMix mix) {
            AudioFormat format = mix.getFormat();
            int frame = Math.max(1, format.getFrameSizeInBytes());
            int minimum = AudioRecord.getMinBufferSize(format.getSampleRate(), format.getChannelMask(), format.getEncoding());
            return new AudioRecord.Builder().setAudioFormat(format)
                    .setBufferSizeInBytes((minimum / frame + 1) * frame * 2).build();
        }
    }
}
