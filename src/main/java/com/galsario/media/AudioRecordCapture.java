/*
 * Captures audio from a device input, or on Android 10 and later from another app's media playback
 * through a projection, and streams the raw PCM to the processor's callback sink. onProcess maps
 * the requested format, then builds and starts an AudioRecord. It attaches echo cancellation and,
 * for voice-communication input, gain control and noise suppression. It then launches a thread
 * that reads fixed-size chunks and writes each one downstream with a timestamp. onRelease expects
 * the recorder created by onProcess: it stops recording, joins the reader, then releases the
 * effects and the recorder. An optional listener is told the recording state and session id after
 * each start and each stop.
 */
package com.galsario.media;

import android.Manifest;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioRecordCapture extends MediaProcessor {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    /**
     * Effects attached to the current recorder's audio session, kept here so onRelease can release
     * them; the list is emptied there.
     */
    private final List<AudioEffect> effects = new ArrayList<>();
    private final AudioSource source;

    /**
     * Created by onProcess and set to null by onRelease; both the read thread and
     * notifyRecordingState dereference it.
     */
    private AudioRecord recorder;
    private Thread readThread;
    /**
     * Optional; called synchronously from onProcess and onRelease, on whichever thread runs them.
     */
    private RecordingStateListener stateListener;

    public AudioRecordCapture(AudioSource source) {
        super(source);
        LOG.trace("");
        this.source = source;

        // The device effect query only feeds the log; any exception is logged and construction
        // carries on.
        try {
            AudioEffect.Descriptor[] effects = AudioEffect.queryEffects();
            int count = (effects != null ? effects.length : 0);
            LOG.debug("AudioEffects={}", count);
            for (int i = 0; effects != null && i < effects.length; i++) {
                LOG.debug("AudioEffects[" + i + "]=" + effects[i].name);
            }
        } catch (Exception e) {
            LOG.warn("Failed to query audio effects - {}", e.getMessage());
        }
    }
    
    /**
     * Reads both values from the recorder, so it may only run while recorder is non-null, i.e.
     * between onProcess and the end of onRelease.
     */
    private void notifyRecordingState(){
        final boolean recording = (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
        final int audioSessionId = recorder.getAudioSessionId();
        
        if(stateListener != null) {
            stateListener.onRecordingStateChanged(recording, audioSessionId);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    protected boolean onProcess(int sampleRate, int sampleBits, int sampleCount, int channels) throws IllegalArgumentException, UnsupportedOperationException {
        LOG.trace("");

        // Any channel count other than 2 records mono; e.g. channels=1 and channels=6 both get
        // CHANNEL_IN_MONO, while frameSize below still uses the given count.
        int channelConfig = (channels == 2) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        final int audioFormat;
        // Unlisted bit depths fall back to 16-bit PCM.
        switch (sampleBits) {
            case 8: // unsigned
                audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                break;
            case 16: // signed
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                break;
            case 32: // float
                audioFormat = AudioFormat.ENCODING_PCM_FLOAT;
                break;
            default:
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                break;
        }

        // The record buffer is later sized at twice this minimum; e.g. a minimum of 3840 bytes
        // gives 7680.
        final int minBuffSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        final int audioSource = source.getValue();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final AudioRecord.Builder builder = new AudioRecord.Builder()
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(audioFormat)
                            .setSampleRate(sampleRate)
                            .setChannelMask(channelConfig)
                            .build())
                    .setBufferSizeInBytes(2 * minBuffSize);

            final int capturePlaybackSdk = Build.VERSION_CODES.Q;
            // For a projection source on Android 10 and later, media-usage playback is captured
            // and setAudioSource is not called, so audioSource then appears only in the error
            // message.
            if (Build.VERSION.SDK_INT >= capturePlaybackSdk && (source instanceof AudioSource.ProjectionSource)) {
                // build a config for capturing audio playback
                final AudioPlaybackCaptureConfiguration config =
                        new AudioPlaybackCaptureConfiguration.Builder(((AudioSource.ProjectionSource)source).getProjection())
                                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                                .build();

                builder.setAudioPlaybackCaptureConfig(config);
            } else {
                builder.setAudioSource(audioSource);
            }

            // A build failure is rethrown with every build parameter appended, to make the
            // rejected combination visible.
            try {
                recorder = builder.build();
            } catch (UnsupportedOperationException e) {
                throw new UnsupportedOperationException("Failed to build AudioRecord - " + e.getMessage() +
                        "\naudioSource:" + audioSource +
                        " audioFormat:" + audioFormat +
                        " sampleRate:" + sampleRate +
                        " channelConfig:" + channelConfig +
                        " minBuffSize:" + minBuffSize);
            }
        } else {
            recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, 2 * minBuffSize);
        }

        // AEC is considered for every source, while AGC and NS are considered only for
        // VOICE_COMMUNICATION. Each created effect is bound to this recorder's session and added
        // to effects even when enabling it reports a failure status.
        if (!AcousticEchoCanceler.isAvailable()) {
            LOG.warn("Recorder AEC not available");
        }

        // The static switches are read at this point, so changing them only affects recorders
        // built afterwards.
        if (aecEnabled) {
            AudioEffect aec = AcousticEchoCanceler.create(recorder.getAudioSessionId());
            if (aec != null) {
                if (!aec.getEnabled()) {
                    int status = aec.setEnabled(true);
                    LOG.info("Recorder AEC enable {}", (status == AudioEffect.SUCCESS ? "success" : "failed (" + status + ")"));
                } else {
                    LOG.info("Recorder AEC enable by default");
                }
                effects.add(aec);
            }
        }

        if (AudioSource.VOICE_COMMUNICATION.equals(source)) {
            if (!AutomaticGainControl.isAvailable()) {
                LOG.warn("Recorder AGC not available");
            }

            if (agcEnabled) {
                AudioEffect agc = AutomaticGainControl.create(recorder.getAudioSessionId());
                if (agc != null) {
                    if (!agc.getEnabled()) {
                        int status = agc.setEnabled(true);
                        LOG.info("Recorder AGC enable {}", (status == AudioEffect.SUCCESS ? "success" : "failed (" + status + ")"));
                    } else {
                        LOG.info("Recorder AGC enable by default");
                    }
                    effects.add(agc);
                }
            }

            if (!NoiseSuppressor.isAvailable()) {
                LOG.warn("Recorder NS not available");
            }

            if (nsEnabled) {
                AudioEffect ns = NoiseSuppressor.create(recorder.getAudioSessionId());
                if (ns != null) {
                    if (!ns.getEnabled()) {
                        int status = ns.setEnabled(true);
                        LOG.info("Recorder NS enable {}", (status == AudioEffect.SUCCESS ? "success" : "failed (" + status + ")"));
                    } else {
                        LOG.info("Recorder NS enable by default");
                    }
                    effects.add(ns);
                }
            }
        }

        // On a start failure it returns false without launching the read thread; the recorder and
        // any effects stay allocated until onRelease.
        try {
            recorder.startRecording();
        } catch (IllegalStateException e) {
            LOG.warn("failed to start recording - {}", e.getMessage());
            return false;
        }

        // Bytes requested per read, e.g. 480 samples × 16 bits × 2 channels / 8 = 1920.
        final int frameSize = sampleCount * sampleBits * channels / 8;
        LOG.debug("minBuffSize:{} frameSize:{}", minBuffSize, frameSize);

        readThread = new ReadThread(frameSize);
        readThread.start();

        notifyRecordingState();
        
        // The reader is already running here; the result reports whether the recorder actually
        // entered the recording state.
        return recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    @Override
    protected void onRelease() {
        LOG.trace("");

        // The read loop checks interruption only between reads, so recording is stopped before the
        // reader is interrupted and joined.
        try {
            recorder.stop();
        } catch (IllegalStateException e) {
            LOG.warn("failed to stop recording - {}", e.getMessage());
        }

        notifyRecordingState();
        
        if (readThread != null) {
            readThread.interrupt();

            try {
                readThread.join();
            } catch (InterruptedException e) {
                LOG.warn("Failed to join thread - {}", e.getMessage());
            }
            readThread = null;
        }

        // Effects and the recorder are released only after the reader has been joined, so no read
        // runs against a released recorder.
        for (AudioEffect effect : effects) {
            effect.release();
        }
        effects.clear();
        
        recorder.release();
        recorder = null;
    }

    public void setStateListener(RecordingStateListener listener) {
        this.stateListener = listener;
    }

    public interface RecordingStateListener{
        void onRecordingStateChanged(boolean isRecording, int audioSessionId);
    }

    /**
     * One instance per onProcess call; it writes to whatever sink getCallback returns at each
     * read, so the sink can change while recording.
     */
    private class ReadThread extends Thread {
        private final int frameSize;

        public ReadThread(int frameSize) {
            super("AudioRec");
            this.frameSize = frameSize;
        }

        @Override
        public void run() {
            LOG.debug("+");

            // A single direct buffer is reused for every read, so a sink must consume or copy the
            // bytes before write returns.
            ByteBuffer input = ByteBuffer.allocateDirect(frameSize);

            try {
                while (!isInterrupted()) {
                    int size = recorder.read(input, frameSize);
                    // A negative result is an error code and ends the loop; a read of zero bytes
                    // loops again without calling the sink.
                    if (size < 0) {
                        LOG.warn("failed to read from recorder - {}", size);
                        break;
                    } else if (size > 0) {
                        DataSink cb = getCallback();
                        if (cb != null) {
                            // From Android 7 the recorder's monotonic frame timestamp is used;
                            // before that, the system clock at the moment of this read.
                            final long ts;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                AudioTimestamp timestamp = new AudioTimestamp();
                                recorder.getTimestamp(timestamp, AudioTimestamp.TIMEBASE_MONOTONIC);
                                // timestamp in micro second
                                ts = Math.round(timestamp.nanoTime / 1000.0);
                            } else {
                                // timestamp in micro second
                                ts = Math.round(System.nanoTime() / 1000.0);
                            }

                            // Flags 0 is FLAG_DATA; size is the byte count actually read, which
                            // can be below frameSize.
                            cb.write(new MediaFrame(0, 0, size, ts), input);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the thread after logging; no error frame is sent to the sink.
                LOG.warn("failed to record audio - {}", e.getMessage());
            }

            LOG.debug("-");
        }
    }

    /**
     * Global switches shared by all instances, consulted only inside onProcess.
     */
    public static boolean aecEnabled = true;
    public static boolean agcEnabled = true;
    public static boolean nsEnabled = true;
}
