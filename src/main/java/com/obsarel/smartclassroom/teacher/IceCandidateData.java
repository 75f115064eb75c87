/*
 * Checks one ICE candidate line and resolves its media line index and mid against the m= sections
 * of a local SDP description. Whichever of index and mid is missing is filled from the other, and
 * a mismatch between them is rejected; a blank candidate gives null.
 */
package com.obsarel.smartclassroom.teacher;

import java.util.ArrayList;
import java.util.List;

public final class IceCandidateData {
    public final String address;
    public final String mid;
    public final int index;

    private IceCandidateData(String address, String mid, int index) {
        this.address = address;
        this.mid = mid;
        this.index = index;
    }

    public static IceCandidateData parse(String address, String mid, int index, String localDescription) {
        if (address == null) {
            throw new IllegalArgumentException("网络候选缺少地址字段");
        }
        address = address.trim();
        if (address.isEmpty()) {
            return null;
        }
        if (address.indexOf('\n') >= 0 || address.indexOf('\r') >= 0 || !address.startsWith("candidate:")
                || address.split("\\s+").length < 8) {
            throw new IllegalArgumentException("网络候选地址格式无效");
        }
        // A null mid and the literal text "null" both count as absent.
        mid = mid == null || mid.equals("null") ? "" : mid.trim();
        List<String> mids = new ArrayList<>();
        if (localDescription != null) {
            // Each m= line opens an empty slot, and a later a=mid: line fills the newest slot, so
            // "m=audio…", "a=mid:0", "m=video…", "a=mid:1" gives the list ["0", "1"].
            for (String line : localDescription.split("\\r?\\n")) {
                if (line.startsWith("m=")) mids.add("");
                if (line.startsWith("a=mid:") && !mids.isEmpty()) {
                    mids.set(mids.size() - 1, line.substring(6).trim());
                }
            }
        }
        if (index < 0 && !mid.isEmpty() && !mids.isEmpty()) {
            index = mids.indexOf(mid);
        }
        // When the description has no m= sections, a negative index passes only if a mid is
        // present, and that negative index is kept.
        if (index < 0 && (mid.isEmpty() || !mids.isEmpty())) {
            throw new IllegalArgumentException("网络候选缺少有效的轨道编号");
        }
        if (!mids.isEmpty()) {
            if (index >= mids.size()) throw new IllegalArgumentException("网络候选轨道编号超出范围");
            if (mid.isEmpty()) mid = mids.get(index);
            else if (!mid.equals(mids.get(index))) throw new IllegalArgumentException("网络候选与教室轨道不匹配");
            if (mid.isEmpty()) throw new IllegalArgumentException("教室连接描述缺少轨道名称");
        }
        return new IceCandidateData(address, mid, index);
    }
}
