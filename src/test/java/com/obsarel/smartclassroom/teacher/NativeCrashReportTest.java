package com.obsarel.smartclassroom.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class NativeCrashReportTest {
    /** Protobuf wire format: pairs of field number and value (a number, a string or nested bytes). */
    static byte[] pb(Object... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            Object value = fields[i + 1];
            boolean number = value instanceof Number;
            varint(out, ((Integer) fields[i] << 3) | (number ? 0 : 2));
            if (number) {
                varint(out, ((Number) value).longValue());
            } else {
                byte[] bytes = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
                varint(out, bytes.length);
                out.write(bytes, 0, bytes.length);
            }
        }
        return out.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7fL) != 0) {
            out.write((int) (value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    static byte[] frame(long pc, String function, long offset, String file) {
        return pb(1, pc, 4, function, 5, offset, 6, file);
    }

    /** A tombstone whose crashed thread 4321 has the given frames, beside a main thread 1. */
    static byte[] tombstone(byte[]... frames) {
        Object[] thread = new Object[2 + frames.length * 2];
        thread[0] = 2;
        thread[1] = "PatrolWorker";
        for (int i = 0; i < frames.length; i++) {
            thread[2 + 2 * i] = 4;
            thread[3 + 2 * i] = frames[i];
        }
        return pb(4, "2026-12-01 10:00:00", 6, 4321, 10, pb(1, 6, 2, "SIGABRT", 4, "SI_TKILL"),
                14, "webrtc check failed", 16, pb(1, 1, 2, pb(2, "main", 4, frame(1, "main_loop", 0, "/system/lib64/libc.so"))),
                16, pb(1, 4321, 2, pb(thread)));
    }

    @Test public void printsTheCrashedThreadOnly() {
        String report = NativeCrashReport.decode(tombstone(frame(0x1a2b, "abort", 164, "/system/lib64/libc.so")));
        assertEquals("崩溃时间：2026-12-01 10:00:00\n信号：SIGABRT (6) SI_TKILL\n中止原因：\nwebrtc check failed\n"
                + "崩溃线程：\nPatrolWorker\n#0 pc 1a2b /system/lib64/libc.so abort+164\n", report);
    }

    @Test public void keepsEighteenFrames() {
        byte[][] frames = new byte[20][];
        for (int i = 0; i < frames.length; i++) frames[i] = frame(i, "f" + i, 0, "libwebrtc.so");
        String report = NativeCrashReport.decode(tombstone(frames));
        assertTrue(report.contains("#17 pc 11 libwebrtc.so f17+0"));
        assertFalse(report.contains("#18"));
    }

    @Test public void keepsWhatWasReadFromBrokenInput() {
        byte[] whole = tombstone(frame(1, "abort", 0, "libc.so"));
        String truncated = NativeCrashReport.decode(Arrays.copyOf(whole, whole.length - 5));
        assertTrue(truncated.startsWith("崩溃时间：2026-12-01 10:00:00\n信号：SIGABRT (6) SI_TKILL\n"));
        assertFalse(truncated.contains("崩溃线程"));
        assertTrue(truncated.endsWith("\n系统报告不完整，以上为已读取部分。"));
        assertEquals("系统未提供可解码的中止原因和堆栈。\n系统报告不完整，以上为已读取部分。", NativeCrashReport.decode(new byte[]{0, 1}));
        assertEquals("崩溃时间：x\n\n系统报告不完整，以上为已读取部分。", NativeCrashReport.decode(concat(pb(4, "x"), new byte[]{0x1b})));
        assertEquals("信号：SIGSEGV (11) \n", NativeCrashReport.decode(pb(99, 7, 10, pb(1, 11, 2, "SIG\u0001SEGV"))));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }
}
