// Stand-in for ExoPlayer 2.10's AudioProcessor: what the audio sink calls on a processor.
package com.google.android.exoplayer2.audio;

import java.nio.ByteBuffer;

public interface AudioProcessor {
    /** Configures the processor for PCM input of this format; returns whether it must be flushed. */
    boolean configure(int sampleRateHz, int channelCount, int encoding);

    /** Queues PCM input; the processed samples are then read with getOutput. */
    void queueInput(ByteBuffer inputBuffer);

    /** Returns the output written since the last call, ready to read. */
    ByteBuffer getOutput();
}
