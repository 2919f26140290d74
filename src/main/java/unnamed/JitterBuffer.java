/*
 * Reorders received audio packets by timestamp and yields one frame per nextFrame call. Each call
 * trims stale and excess packets, then picks the packet for playPosition or produces a concealment
 * frame. It updates a depth-driven factor, passes the frame and factor to B.b5 to fill pcmBuffer,
 * and advances playPosition. AdaptiveGainController receives losses, lateness, gaps and arrivals,
 * and supplies the target depth that adjustGain steers toward.
 */
package unnamed;

import android.content.Context;

import java.util.TreeMap;

import ru.zalvolia.voice.codec.Codec;
import ru.zalvolia.voice.codec.codec1.B;

public class JitterBuffer {
    private final AdaptiveGainController levelTracker;
    private final short[] pcmOut = new short[1024];
    private final short[] pcmBuffer = new short[2048];
    private Codec codec;
    /**
     * Keyed by Long timestamp, so firstKey and iteration follow timestamp order; a second packet
     * with the same timestamp replaces the first.
     */
    private TreeMap packets;
    /**
     * The timestamp expected next; lastPlayed holds the timestamp of the last packet actually
     * played.
     */
    private long playPosition;
    private long lastPlayed;
    /**
     * 0 means factor 1.0, 1 a deep buffer at 0.5, and 2 a drifting predictor at 0.95 or 1.05.
     */
    private int state = 0;
    private float gain = 1.0f;
    private SmoothedStat gainPredictor = new SmoothedStat();
    /**
     * Consecutive frames concealed since the last played packet.
     */
    private int missCount;
    private int frameSize;
    /**
     * frameSize is what a3 returned; frameOut is what B.b5 returned and what getFrameSize reports.
     */
    private int frameOut;

    JitterBuffer(Codec codec, Context context) {
        this.packets = new TreeMap();
        this.levelTracker = new AdaptiveGainController(context);
        this.codec = codec;
        this.gainPredictor.setSmoothingFactor(0.05f);
    }

    private void trimPackets() {
        int size = this.packets.size();
        // headMap excludes lastPlayed itself, so only packets older than the last played one are
        // dropped as too late.
        this.packets.headMap(Long.valueOf(this.lastPlayed)).clear();
        // Example: with 30 packets left, the 5 oldest go, playPosition jumps to the new first key,
        // and recordLoss gets 5 plus any stale drops.
        while (this.packets.size() > 25) {
            this.packets.remove(this.packets.firstKey());
            this.playPosition = ((Long) this.packets.firstKey()).longValue();
        }
        this.levelTracker.recordLoss(size - this.packets.size());
    }

    private void decodeNext() {
        AudioPacket audioPacket;
        AudioPacket audioPacket2;
        if (this.packets.size() != 0) {
            audioPacket = (AudioPacket) this.packets.get(this.packets.firstKey());
            audioPacket2 = (AudioPacket) this.packets.get(Long.valueOf(this.playPosition));
        } else {
            audioPacket = null;
            audioPacket2 = null;
        }
        // An earliest packet more than one slot behind rewinds playback to it and reports how far
        // behind it was. A packet exactly one slot behind instead yields to the exact-position
        // packet, if there is one.
        if (audioPacket != null && audioPacket.timestamp < this.playPosition - 1) {
            this.levelTracker.recordDelay(this.playPosition - audioPacket.timestamp);
            this.playPosition = audioPacket.timestamp;
        } else if ((audioPacket == null || audioPacket.timestamp < this.playPosition) && audioPacket2 != null) {
            this.playPosition = audioPacket2.timestamp;
            audioPacket = audioPacket2;
        }
        if (audioPacket != null && audioPacket.timestamp == this.playPosition) {
            // a3 gets the packet bytes and fills pcmOut; its return becomes frameSize.
            this.frameSize = this.codec.a3(audioPacket.data, this.pcmOut, audioPacket.data.length);
            // Records the length of the gap that just ended: after 3 concealed frames,
            // histogram[3] grows. Runs of 100 or more are not counted.
            if (this.missCount < VoiceStats.histogram.length && this.missCount > 0) {
                VoiceStats.histogram[this.missCount]++;
            }
            this.missCount = 0;
            this.lastPlayed = audioPacket.timestamp;
            this.packets.remove(Long.valueOf(audioPacket.timestamp));
            // Emptying the buffer while playing counts as an underrun for the controller.
            if (this.packets.size() == 0) {
                this.levelTracker.recordUnderrun();
                return;
            }
            return;
        }
        // no packet for this position: let the codec conceal the gap
        this.frameSize = this.codec.a3(null, this.pcmOut, 0);
        // The position steps back only on even miss counts. With the increment in nextFrame, it
        // advances one slot per two concealed frames: starting at P, it reads P, P+1, P+1, P+2.
        if (this.missCount % 2 == 0) {
            this.playPosition--;
        }
        this.levelTracker.recordSilence();
        this.missCount++;
        // A zero result from concealment falls back to the codec's FRAME_SIZE.
        if (this.frameSize == 0) {
            this.frameSize = Codec.FRAME_SIZE;
        }
    }

    private void adjustGain() {
        // Depth is how many slots the newest queued packet lies ahead; with an empty buffer it is
        // lastPlayed minus playPosition, usually zero or negative.
        long depth = this.packets.size() > 0 ? ((Long) this.packets.lastKey()).longValue() - this.playPosition : this.lastPlayed - this.playPosition;
        this.gainPredictor.addSample((int) depth);
        float gain = this.levelTracker.getGain();
        // Example with target 3: depth 14 exceeds 13, so the factor drops to 0.5 until depth falls
        // to 3 or less, when the predictor is reset to 3.
        if (depth > gain + 10.0f && this.state != 1) {
            this.gain = 0.5f;
            this.state = 1;
        }
        if (depth <= gain && this.state == 1) {
            this.gain = 1.0f;
            this.state = 0;
            this.gainPredictor.setSmoothed(gain);
        }
        // Outside state 1, a smoothed depth above target+3 sets 0.95 and one below target-2 sets
        // 1.05; each returns to 1.0 once the smoothed value crosses back over the target.
        if (this.gainPredictor.getSmoothed() > gain + 3.0f && this.state == 0) {
            this.state = 2;
            this.gain = 0.95f;
        }
        if (this.gainPredictor.getSmoothed() < gain && this.state == 2 && this.gain < 1.0f) {
            this.gain = 1.0f;
            this.state = 0;
        }
        if (this.gainPredictor.getSmoothed() < gain - 2.0f && this.state == 0) {
            this.state = 2;
            this.gain = 1.05f;
        }
        if (this.gainPredictor.getSmoothed() > gain && this.state == 2 && this.gain > 1.0f) {
            this.state = 0;
            this.gain = 1.0f;
        }
    }

    public void addPacket(AudioPacket audioPacket) {
        this.packets.put(Long.valueOf(audioPacket.timestamp), audioPacket);
        this.levelTracker.recordArrival(audioPacket.timestamp);
    }

    public short[] nextFrame() {
        trimPackets();
        decodeNext();
        adjustGain();
        // Nudges the predictor by the factor's offset from 1: a factor of 0.95 lowers it by 0.05 a
        // frame, and 0.5 lowers it by 0.5.
        this.gainPredictor.setSmoothed(this.gainPredictor.getSmoothed() + this.gain - 1.0f);
        // The factor applies only when this frame played a real packet; concealed frames get 1.0.
        if (this.lastPlayed == this.playPosition) {
            this.frameOut = B.b5(this.pcmBuffer, this.pcmOut, this.frameSize, this.gain);
        } else {
            this.frameOut = B.b5(this.pcmBuffer, this.pcmOut, this.frameSize, 1.0f);
        }
        this.playPosition++;
        this.levelTracker.update();
        // The same array is reused, so callers must consume it, taking its length from
        // getFrameSize, before the next call.
        return this.pcmBuffer;
    }

    public int getFrameSize() {
        return this.frameOut;
    }

    public void reset() {
        if (this.levelTracker != null) {
            // Saves the learned target; queued packets stay in place.
            this.levelTracker.saveGain();
        }
    }
}
