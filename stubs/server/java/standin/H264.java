package standin;

import java.io.ByteArrayOutputStream;

/**
 * A tiny H.264 (Baseline, CAVLC) encoder for the stand-in big screen's desktop frames: every frame
 * is an IDR picture of I_PCM macroblocks (raw samples), with SPS and PPS in front, Annex B.
 * widthMbs x heightMbs macroblocks of 16x16 pixels; a band of colour moves with the frame number.
 */
final class H264 {

    private final int widthMbs;
    private final int heightMbs;
    private int frame;

    H264(int widthMbs, int heightMbs) {
        this.widthMbs = widthMbs;
        this.heightMbs = heightMbs;
    }

    int width() {
        return widthMbs * 16;
    }

    int height() {
        return heightMbs * 16;
    }

    /** SPS + PPS + an IDR slice. */
    byte[] nextFrame() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        nal(out, 0x67, sps());
        nal(out, 0x68, pps());
        nal(out, 0x65, slice(frame++));
        return out.toByteArray();
    }

    private byte[] sps() {
        Bits b = new Bits();
        b.u(8, 66).u(8, 0xC0).u(8, 30); // Baseline, constraint_set0/1, level 3.0
        b.ue(0).ue(0).ue(2).ue(1).u(1, 0); // sps id, log2_max_frame_num-4, poc type 2, refs, gaps
        b.ue(widthMbs - 1).ue(heightMbs - 1);
        b.u(1, 1).u(1, 1).u(1, 0).u(1, 0); // frame_mbs_only, direct_8x8, no cropping, no VUI
        return b.trailing();
    }

    private byte[] pps() {
        Bits b = new Bits();
        b.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0); // ids, CAVLC, slice groups, refs
        b.u(1, 0).u(2, 0).se(0).se(0).se(0); // no weighted prediction, qp, qs, chroma offset
        b.u(1, 1).u(1, 0).u(1, 0); // deblocking control present
        return b.trailing();
    }

    private byte[] slice(int n) {
        Bits b = new Bits();
        b.ue(0).ue(7).ue(0).u(4, 0).ue(n & 0xffff); // first mb, I slice, pps, frame_num, idr_pic_id
        b.u(1, 0).u(1, 0); // dec_ref_pic_marking
        b.se(0).ue(1); // slice_qp_delta, deblocking off
        for (int mb = 0; mb < widthMbs * heightMbs; mb++) {
            b.ue(25); // I_PCM
            b.align();
            boolean band = (mb % widthMbs) == (n % widthMbs);
            for (int i = 0; i < 256; i++) {
                b.u(8, band ? 200 : 60);
            }
            for (int i = 0; i < 128; i++) {
                b.u(8, band ? (i < 64 ? 90 : 240) : 128);
            }
        }
        return b.trailing();
    }

    private static void nal(ByteArrayOutputStream out, int header, byte[] rbsp) {
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(header);
        int zeros = 0;
        for (byte value : rbsp) {
            int v = value & 0xff;
            if (zeros >= 2 && v <= 3) {
                out.write(3); // emulation prevention
                zeros = 0;
            }
            out.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
    }

    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int v = value + 1;
            int length = 32 - Integer.numberOfLeadingZeros(v);
            u(length - 1, 0);
            return u(length, v);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        Bits align() {
            while (count != 0) {
                u(1, 0);
            }
            return this;
        }

        byte[] trailing() {
            u(1, 1);
            align();
            return out.toByteArray();
        }
    }
}
