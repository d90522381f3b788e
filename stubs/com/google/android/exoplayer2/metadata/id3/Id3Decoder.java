// Stand-in for ExoPlayer 2.10's Id3Decoder: parses ID3v2.3 and ID3v2.4 tags into text and URL
// frames; other frames are skipped.
package com.google.android.exoplayer2.metadata.id3;

import androidx.annotation.Nullable;
import com.google.android.exoplayer2.metadata.Metadata;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Id3Decoder {
    private static final int HEADER_LENGTH = 10;
    private static final int FLAG_UNSYNCHRONISATION = 0x80;
    private static final int FLAG_EXTENDED_HEADER = 0x40;

    /** Returns the frames of the ID3 tag at the start of data, or null when there is none. */
    @Nullable
    public Metadata decode(byte[] data, int size) {
        if (size < HEADER_LENGTH || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return null;
        }
        int version = data[3];
        // Version 2 tags give null here, while the library's decoder also parses ID3v2.2 with its
        // three-character frame ids.
        if (version != 3 && version != 4) {
            return null;
        }
        int flags = data[5] & 0xFF;
        int end = Math.min(size, HEADER_LENGTH + syncSafe(data, 6));
        byte[] body = slice(data, HEADER_LENGTH, end);
        boolean unsynchronised = (flags & FLAG_UNSYNCHRONISATION) != 0;
        if (unsynchronised && version == 3) {
            body = removeUnsynchronisation(body);
        }
        int position = 0;
        if ((flags & FLAG_EXTENDED_HEADER) != 0 && body.length >= 4) {
            position = version == 3 ? 4 + bigEndian(body, 0) : syncSafe(body, 0);
        }
        List<Metadata.Entry> frames = new ArrayList<>();
        while (position + HEADER_LENGTH <= body.length && body[position] != 0) {
            String id = new String(body, position, 4, StandardCharsets.ISO_8859_1);
            int frameSize = version == 3 ? bigEndian(body, position + 4) : syncSafe(body, position + 4);
            int frameFlags = ((body[position + 8] & 0xFF) << 8) | (body[position + 9] & 0xFF);
            int start = position + HEADER_LENGTH;
            position = start + frameSize;
            if (frameSize <= 0 || position > body.length) {
                break;
            }
            byte[] frame = frameData(slice(body, start, position), version, frameFlags, unsynchronised);
            Id3Frame decoded = frame == null ? null : decodeFrame(id, frame);
            if (decoded != null) {
                frames.add(decoded);
            }
        }
        return new Metadata(frames.toArray(new Metadata.Entry[0]));
    }

    /** The frame's content after its format flags are applied; null for compressed or encrypted frames. */
    @Nullable
    private static byte[] frameData(byte[] frame, int version, int flags, boolean tagUnsynchronised) {
        if (version == 3) {
            if ((flags & 0xC0) != 0) {
                return null;
            }
            return (flags & 0x20) != 0 ? slice(frame, 1, frame.length) : frame;
        }
        if ((flags & 0x0C) != 0) {
            return null;
        }
        if ((flags & 0x02) != 0 || tagUnsynchronised) {
            frame = removeUnsynchronisation(frame);
        }
        int skip = ((flags & 0x40) != 0 ? 1 : 0) + ((flags & 0x01) != 0 ? 4 : 0);
        return slice(frame, Math.min(skip, frame.length), frame.length);
    }

    @Nullable
    private static Id3Frame decodeFrame(String id, byte[] frame) {
        if (id.charAt(0) == 'T' && frame.length > 0) {
            int encoding = frame[0];
            int from = 1;
            if (id.equals("TXXX")) {
                // The TXXX description is skipped and lost, while the library keeps it in the
                // frame's description field.
                from = terminatorEnd(frame, from, encoding);
            }
            return new TextInformationFrame(id, text(frame, from, encoding));
        }
        if (id.charAt(0) == 'W') {
            int from = 0;
            if (id.equals("WXXX") && frame.length > 0) {
                // As with TXXX, the WXXX description is dropped, while the library keeps it.
                from = terminatorEnd(frame, 1, frame[0]);
            }
            return new UrlLinkFrame(id, text(frame, from, 0));
        }
        // Other frames are dropped. The library decodes comment, picture, chapter, private and
        // other frames into their own types, and the rest into BinaryFrame entries.
        return null;
    }

    /** Decodes a string of the given ID3 text encoding that ends at its terminator or at the frame's end. */
    private static String text(byte[] frame, int from, int encoding) {
        from = Math.min(from, frame.length);
        int to = Math.min(terminatorEnd(frame, from, encoding) - terminatorLength(encoding), frame.length);
        return new String(frame, from, to - from, charset(encoding));
    }

    /** The index just past the terminator that follows from, or past the data when there is none. */
    private static int terminatorEnd(byte[] frame, int from, int encoding) {
        int step = terminatorLength(encoding);
        for (int i = from; i + step <= frame.length; i += step) {
            if (frame[i] == 0 && (step == 1 || frame[i + 1] == 0)) {
                return i + step;
            }
        }
        return frame.length + step;
    }

    private static int terminatorLength(int encoding) {
        return encoding == 1 || encoding == 2 ? 2 : 1;
    }

    private static Charset charset(int encoding) {
        switch (encoding) {
            case 1:
                return StandardCharsets.UTF_16;
            case 2:
                return StandardCharsets.UTF_16BE;
            case 3:
                return StandardCharsets.UTF_8;
            default:
                return StandardCharsets.ISO_8859_1;
        }
    }

    private static byte[] removeUnsynchronisation(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        for (int i = 0; i < data.length; i++) {
            out.write(data[i]);
            if ((data[i] & 0xFF) == 0xFF && i + 1 < data.length && data[i + 1] == 0) {
                i++;
            }
        }
        return out.toByteArray();
    }

    private static int syncSafe(byte[] data, int offset) {
        return (data[offset] & 0x7F) << 21 | (data[offset + 1] & 0x7F) << 14
                | (data[offset + 2] & 0x7F) << 7 | (data[offset + 3] & 0x7F);
    }

    private static int bigEndian(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    private static byte[] slice(byte[] data, int from, int to) {
        byte[] out = new byte[to - from];
        System.arraycopy(data, from, out, 0, out.length);
        return out;
    }
}
