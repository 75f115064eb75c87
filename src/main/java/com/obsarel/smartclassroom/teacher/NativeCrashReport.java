/*
 * Turns a native crash report in the protobuf wire format into short readable text. read collects
 * at most 8 MiB from a stream and hands the bytes to decode. decode walks the top-level fields
 * with a Reader and keeps the time, crashed thread id, signal, abort reason and a map of threads,
 * then prints only the crashed thread. signal, thread and frame each consume a nested Reader over
 * one length-delimited message. An IOException from malformed bytes ends parsing, and whatever was
 * already decoded is printed with a note.
 */
package com.obsarel.smartclassroom.teacher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NativeCrashReport {
    private static final int MAX_TRACE = 8 * 1024 * 1024;

    public static String read(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // Each read asks for at most what is left under MAX_TRACE, so the total never exceeds it;
        // bytes past the cap stay unread in the stream.
        while (bytes.size() < MAX_TRACE) {
            int read = input.read(chunk, 0, Math.min(chunk.length, MAX_TRACE - bytes.size()));
            if (read == -1) break;
            if (read > 0) bytes.write(chunk, 0, read);
        }
        return decode(bytes.toByteArray());
    }

    // Decodes a protobuf-encoded crash report into readable text; a parse error keeps what was read so far.
    public static String decode(byte[] bytes) {
        Reader reader = new Reader(bytes);
        String time = "", reason = "", signal = "";
        long crashedThread = 0;
        Map<Long, String> threads = new LinkedHashMap<>();
        boolean incomplete = false;
        try {
            while (reader.hasNext()) {
                int tag = reader.tag();
                // The low three bits of a tag are the wire type and the rest is the field number,
                // so tag 0x22 is field 4 with wire type 2.
                int field = tag >>> 3, wire = tag & 7;
                if (field == 4 && wire == 2) time = reader.text();
                else if (field == 6 && wire == 0) crashedThread = reader.varint();
                else if (field == 10 && wire == 2) signal = signal(reader.message());
                else if (field == 14 && wire == 2) reason = reader.text();
                else if (field == 16 && wire == 2) { // map entry: thread id -> thread
                    Reader entry = reader.message();
                    long id = 0;
                    String text = "";
                    while (entry.hasNext()) {
                        int entryTag = entry.tag();
                        if (entryTag == 8) id = entry.varint();
                        else if (entryTag == 18) text = thread(entry.message());
                        else entry.skip(entryTag);
                    }
                    // Threads after the first 256 are dropped, and a repeated id replaces the
                    // earlier text.
                    if (threads.size() < 256) threads.put(id, text);
                }
                else reader.skip(tag);
            }
        } catch (IOException ignored) {
            incomplete = true;
        }
        StringBuilder report = new StringBuilder();
        if (!time.isEmpty()) report.append("崩溃时间：").append(time).append('\n');
        if (!signal.isEmpty()) report.append("信号：").append(signal).append('\n');
        if (!reason.isEmpty()) report.append("中止原因：\n").append(reason).append('\n');
        // Only the thread whose id equals the crashed-thread varint is printed; if that field is
        // absent the id stays 0.
        String trace = threads.get(crashedThread);
        if (trace != null && !trace.isEmpty()) report.append("崩溃线程：\n").append(trace);
        // The fallback message is used when nothing was decoded, and the incomplete note can still
        // follow it.
        if (report.length() == 0) report.append("系统未提供可解码的中止原因和堆栈。");
        if (incomplete) report.append("\n系统报告不完整，以上为已读取部分。");
        return report.toString();
    }

    private static String signal(Reader reader) throws IOException {
        long number = 0;
        String name = "", code = "";
        while (reader.hasNext()) {
            int tag = reader.tag();
            if (tag == 8) number = reader.varint();
            else if (tag == 18) name = reader.text();
            else if (tag == 34) code = reader.text();
            else reader.skip(tag);
        }
        // Fields missing from the message stay at 0 or empty, so an empty signal message still
        // yields " (0) ".
        return name + " (" + number + ") " + code;
    }

    private static String thread(Reader reader) throws IOException {
        StringBuilder trace = new StringBuilder();
        String name = "";
        int frames = 0;
        while (reader.hasNext()) {
            int tag = reader.tag();
            if (tag == 18) name = reader.text();
            else if (tag == 34) { // one stack frame; only the first 18 are kept
                Reader frame = reader.message();
                // message() has already advanced past each frame, so frames beyond the cap are
                // skipped cleanly without being formatted.
                if (frames++ < 18) trace.append('#').append(frames - 1).append(' ').append(frame(frame)).append('\n');
            } else reader.skip(tag);
        }
        return name + "\n" + trace;
    }

    private static String frame(Reader reader) throws IOException {
        long pc = 0, offset = 0;
        String symbol = "", library = "";
        String build = "";
        while (reader.hasNext()) {
            int tag = reader.tag();
            // Each tag is the field number times 8 plus the wire type, so 34 is field 4 as bytes
            // and 40 is field 5 as a varint.
            if (tag == 8) pc = reader.varint();
            else if (tag == 34) symbol = reader.text();
            else if (tag == 40) offset = reader.varint();
            else if (tag == 50) library = reader.text();
            else if (tag == 66) build = reader.text();
            else reader.skip(tag);
        }
        return "pc " + Long.toHexString(pc) + " " + library + " " + symbol + "+" + offset + (build.isEmpty() ? "" : " [" + build + "]");
    }

    private static final class Reader {
        private final byte[] data;
        private final int end;
        private int position;

        Reader(byte[] data) { this(data, 0, data.length); }

        Reader(byte[] data, int position, int end) {
            this.data = data;
            this.position = position;
            this.end = end;
        }

        /**
         * A nested Reader shares the array but stops at its own end, so a child never reads past
         * its parent message.
         */
        boolean hasNext() { return position < end; }

        int tag() throws IOException {
            long value = varint();
            // A zero tag, or one too large for an int, is treated as corrupt input.
            if (value == 0 || value > Integer.MAX_VALUE) throw new IOException("invalid tag");
            return (int) value;
        }

        long varint() throws IOException {
            long value = 0;
            // Shifts run 0, 7, …, 63, so at most ten bytes are read; if the continuation bit is
            // still set after that, the varint fails.
            for (int shift = 0; shift < 64; shift += 7) {
                if (position >= end) throw new IOException("truncated varint");
                byte current = data[position++];
                value |= (long) (current & 0x7f) << shift;
                if ((current & 0x80) == 0) return value;
            }
            throw new IOException("invalid varint");
        }

        private int length() throws IOException {
            long value = varint();
            // The length must fit in what remains before this reader's end, so message and text
            // never index past the slice; a varint with bit 63 set comes out negative and is
            // rejected here.
            if (value < 0 || value > end - position) throw new IOException("truncated field");
            return (int) value;
        }

        Reader message() throws IOException {
            int length = length();
            Reader nested = new Reader(data, position, position + length);
            position += length;
            return nested;
        }

        String text() throws IOException {
            int length = length();
            // At most 12000 bytes are decoded; control characters other than newline and tab are dropped.
            String value = new String(data, position, Math.min(length, 12000),
                    StandardCharsets.UTF_8).replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "");
            // The position moves past the full length even when the decoded string was cut at
            // 12000 bytes.
            position += length;
            return value;
        }

        void skip(int tag) throws IOException {
            int size;
            // Wire types 3 and 4 (groups), 6 and 7 throw, which ends the whole decode.
            switch (tag & 7) {
                case 0: varint(); return;
                case 1: size = 8; break;
                case 2: size = length(); break;
                case 5: size = 4; break;
                default: throw new IOException("unsupported wire type");
            }
            if (size > end - position) throw new IOException("truncated field");
            position += size;
        }
    }
}
