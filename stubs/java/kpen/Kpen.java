package kpen;

/**
 * Stand-in for the outside handwriting recogniser that DrawingView drives (the real one is a
 * native library that is not part of this project). It keeps only what DrawingView calls.
 *
 * Recognition works from the points it is given: each stroke is classed as one of the five basic
 * strokes (1 horizontal, 2 vertical, 3 left-falling, 4 dot or right-falling, 5 turning) from its
 * direction, length and turns, and the characters whose stroke order is closest to the classed
 * sequence (edit distance) are returned, best first.
 */
public final class Kpen {
    /** Stroke order of the characters this stand-in knows, as strokes 1..5. */
    private static final String[] TABLE = {
        "一1", "二11", "三111", "十12", "七15", "人34", "八34", "入34", "大134", "天1134",
        "夫1134", "木1234", "本12341", "土121", "王1121", "工121", "干112", "口251", "日2511",
        "目25111", "中2512", "田25121", "山252", "小234", "上211", "下124", "不1324", "个342",
        "乙5", "了52", "子521", "女531", "力53", "又54", "九35", "几35", "川322", "心4544",
        "火4334", "水2534", "月3511", "手3112", "文4134", "方4153", "广413", "厂13", "门425",
        "卜24", "丁12", "已515", "己515", "也525", "之454", "乃53", "刀53", "万153", "与151",
        "才123", "千312", "乞315", "亿3515", "什3212", "仁3211", "今3445", "从3434", "们32425",
    };

    private boolean ready;
    private int mode;

    /** Mode is the handwriting hint of the keymap (1 trail, 2 full screen, 3 on the keys). */
    public final void KpenInit(int mode) {
        this.mode = mode;
        ready = true;
    }

    public final void KpenUnInit() {
        ready = false;
    }

    /**
     * points holds count pairs of x,y; a pair of -1,-1 ends a stroke. Returns at most max
     * characters, best first; none when nothing was written or the pen is not initialised.
     */
    public final char[] KpenRecognize(int[] points, int count, int max) {
        if (!ready || points == null || count <= 0 || max <= 0) {
            return new char[0];
        }
        StringBuilder strokes = new StringBuilder();
        int start = 0;
        for (int i = 0; i <= count; i++) {
            boolean end = i == count || (points[i << 1] == -1 && points[(i << 1) + 1] == -1);
            if (end) {
                if (i > start) {
                    strokes.append(classify(points, start, i));
                }
                start = i + 1;
            }
        }
        if (strokes.length() == 0) {
            return new char[0];
        }
        String seq = strokes.toString();
        int n = TABLE.length;
        int[] dist = new int[n];
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            dist[i] = distance(seq, TABLE[i].substring(1));
            order[i] = i;
        }
        final int[] d = dist;
        java.util.Arrays.sort(order, new java.util.Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return d[a] != d[b] ? d[a] - d[b] : a - b;
            }
        });
        int size = Math.min(max, n);
        char[] result = new char[size];
        for (int i = 0; i < size; i++) {
            result[i] = TABLE[order[i]].charAt(0);
        }
        return result;
    }

    /** Classes points[from..to) as one basic stroke. */
    private static char classify(int[] p, int from, int to) {
        int x0 = p[from << 1], y0 = p[(from << 1) + 1];
        int x1 = p[(to - 1) << 1], y1 = p[((to - 1) << 1) + 1];
        int minX = x0, maxX = x0, minY = y0, maxY = y0;
        double length = 0;
        int turns = 0;
        double lastAngle = Double.NaN;
        int px = x0, py = y0;
        for (int i = from + 1; i < to; i++) {
            int x = p[i << 1], y = p[(i << 1) + 1];
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            double seg = Math.hypot(x - px, y - py);
            if (seg >= 4) {
                double angle = Math.atan2(y - py, x - px);
                if (!Double.isNaN(lastAngle)) {
                    double diff = Math.abs(angle - lastAngle);
                    if (diff > Math.PI) {
                        diff = 2 * Math.PI - diff;
                    }
                    if (diff > Math.PI / 3) {
                        turns++;
                    }
                }
                lastAngle = angle;
                length += seg;
                px = x;
                py = y;
            }
        }
        int w = maxX - minX, h = maxY - minY;
        int size = Math.max(w, h);
        if (turns > 0 && length > 1.3 * Math.hypot(x1 - x0, y1 - y0) && size > 8) {
            return '5';
        }
        int dx = x1 - x0, dy = y1 - y0;
        if (Math.hypot(dx, dy) < 12) {
            return '4';
        }
        if (Math.abs(dx) >= 3 * Math.abs(dy)) {
            return '1';
        }
        if (Math.abs(dy) >= 3 * Math.abs(dx)) {
            return '2';
        }
        return dx < 0 ? '3' : '4';
    }

    private static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1];
        int[] cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                cur[j] = Math.min(Math.min(cur[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
            }
            int[] t = prev;
            prev = cur;
            cur = t;
        }
        return prev[b.length()];
    }
}
