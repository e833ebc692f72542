/*
 * Turns a native crash event into a tree of nodes and writes it to an output in one pass. The
 * public entry builds an e root named "ndk-crash" with three children: an a_2 node holding the
 * process data and the merged keys, a sample node, and a log node. It then calls b(output) on the
 * root. Every node extends j, which writes its tag, the length from c(), its own fields through
 * a(output) and then its children. For that reason each subclass's a() must match exactly what its
 * a(output) writes. i writes nothing and takes the place of absent data, and k writes a list of
 * nodes with no header. Shared empty arrays and a default binary record are used when inputs are
 * null.
 */
package com.crashlytics.android.c;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

class z {
    /**
     * Used by the event builder when event.b is null.
     */
    private static final com.crashlytics.android.c.a.a.e a_5;
    /**
     * Zero-length arrays shared by every null input; with no slots, none of them is ever written
     * into.
     */
    private static final j[] b_3;
    private static final m[] c_3;
    private static final g[] d;
    private static final b[] e_3;
    private static final c[] f;

    /**
     * Child order in the root is the write order: the a_2 node with process and keys, then the
     * sample from event.f, then the log node.
     */
    private static e a(com.crashlytics.android.c.a.a.d event, u eventDataProvider, Map<String, String> keys) {
        com.crashlytics.android.c.a.a.e binary = event.b != null ? event.b : a_5;
        f process = new f(new l(binary), a(event.c), a(event.d));
        com.crashlytics.android.c.a.a.b[] metaData = a(event.e, keys);
        a_2 exec = new a_2(process, a(metaData));
        j sample = a(event.f);
        // eventDataProvider.b() runs after a() whether or not a log came back; with no log, the
        // empty i node takes that slot and adds nothing to the output.
        com.crashlytics.android.c.b log = eventDataProvider.a();
        if (log == null) {
            a.a.a.a.c.h().a("CrashlyticsCore", "No log data to include with this event.");
        }

        eventDataProvider.b();
        j logNode = log != null ? new h(log) : new i();
        return new e(event.a, "ndk-crash", new j[]{exec, sample, logNode});
    }

    // Merges the given keys with the event's own fields; the event's values win, entries come out sorted by key.
    private static com.crashlytics.android.c.a.a.b[] a(com.crashlytics.android.c.a.a.b[] fields, Map<String, String> keys) {
        // Copying into a TreeMap leaves the caller's map untouched; a later field with the same
        // name overwrites an earlier one. Example: keys {b=1, a=2} and fields [(a, 9)] give [(a,
        // 9), (b, 1)].
        Map keyMap = new TreeMap<>(keys);
        if (fields != null) {
            for (com.crashlytics.android.c.a.a.b field : fields) {
                keyMap.put(field.a, field.b);
            }
        }

        Map.Entry[] entries = (Map.Entry[]) keyMap.entrySet().toArray(new Map.Entry[keyMap.size()]);
        com.crashlytics.android.c.a.a.b[] merged = new com.crashlytics.android.c.a.a.b[entries.length];

        for (int index = 0; index < merged.length; ++index) {
            merged[index] = new com.crashlytics.android.c.a.a.b((String) entries[index].getKey(), (String) entries[index].getValue());
        }

        return merged;
    }

    private static j a(com.crashlytics.android.c.a.a.c sample) {
        // A null sample yields the empty i node. Otherwise the rate is f / 100, so 250 becomes
        // 2.5, and the last two arguments are differences: with b = 1000 and d = 400 the fifth is
        // 600.
        return sample == null ? new i() : new d(sample.f / 100.0F, sample.g, sample.h, sample.a, sample.b - sample.d, sample.c - sample.e);
    }

    private static k a(com.crashlytics.android.c.a.a.f[] symbols) {
        // A null array takes the shared empty one, so the loop runs zero times; otherwise each
        // symbol becomes an m node carrying the k list built from its own c array.
        m[] entries = symbols != null ? new m[symbols.length] : c_3;

        for (int i = 0; i < entries.length; ++i) {
            com.crashlytics.android.c.a.a.f symbol = symbols[i];
            entries[i] = new m(symbol, a(symbol.c));
        }

        return new k(entries);
    }

    private static k a(com.crashlytics.android.c.a.a.f.a_2[] threads) {
        // This overload, and the two after it for frames and pairs, follow the same pattern: null
        // gives the shared empty array, otherwise one node per element, all wrapped in a k.
        g[] entries = threads != null ? new g[threads.length] : d;

        for (int i = 0; i < entries.length; ++i) {
            entries[i] = new g(threads[i]);
        }

        return new k(entries);
    }

    private static k a(com.crashlytics.android.c.a.a.a_2[] frames) {
        b[] entries = frames != null ? new b[frames.length] : e_3;

        for (int i = 0; i < entries.length; ++i) {
            entries[i] = new b(frames[i]);
        }

        return new k(entries);
    }

    private static k a(com.crashlytics.android.c.a.a.b[] pairs) {
        c[] entries = pairs != null ? new c[pairs.length] : f;

        for (int i = 0; i < entries.length; ++i) {
            entries[i] = new c(pairs[i]);
        }

        return new k(entries);
    }

    /**
     * Builds the whole tree first, then writes it from the root; sizes are computed during the
     * write as each node emits its length.
     */
    public static void a(com.crashlytics.android.c.a.a.d event, u eventDataProvider, Map<String, String> keys,
            com.crashlytics.android.c.e output) throws IOException {
        e eventNode = a(event, eventDataProvider, keys);
        eventNode.b(output);
    }

    static {
        a_5 = new com.crashlytics.android.c.a.a.e("", "", 0L);
        b_3 = new j[0];
        c_3 = new m[0];
        d = new g[0];
        e_3 = new b[0];
        f = new c[0];
    }

    // Message node: writes its tag, its nested size, its own fields and then its children.
    private abstract static class j {
        private final int a;
        /**
         * A null children array is replaced by the shared empty one, so the size and write loops
         * need no null check.
         */
        private final j[] b_3;

        public j(int tag, j... children) {
            a = tag;
            b_3 = children == null ? z.b_3 : children;
        }

        /**
         * Full encoded length: the content length c() plus e.l of that length plus e.j of the tag.
         * A parent's c() sums these values, so sizes build from the leaves up; for example, an f
         * whose l returns 12 from b() and whose two k lists are empty has c() equal to 12.
         */
        public int b() {
            int nested = c();
            return nested + com.crashlytics.android.c.e.l(nested) + com.crashlytics.android.c.e.j(a);
        }

        public int c() {
            int size = a();
            j[] children = this.b_3;
            for (j node : children) {
                size += node.b();
            }
            return size;
        }

        /**
         * The length is written before any content and comes from c(), so a mismatch between a()
         * and a(output) in any subclass makes the written length disagree with what follows.
         */
        public void b(com.crashlytics.android.c.e output) throws IOException {
            output.g(a, 2);
            output.k(c());
            a(output);
            j[] children = this.b_3;
            for (j node : children) {
                node.b(output);
            }
        }

        /**
         * Default for nodes without fields of their own, such as f and a_2.
         */
        public int a() {
            return 0;
        }

        public void a(com.crashlytics.android.c.e output) throws IOException {
        }
    }

    private static final class c extends j {
        private final String a;
        private final String b_4;

        /**
         * Tag 2 with the key as field 1 and the value as field 2.
         */
        public c(com.crashlytics.android.c.a.a.b pair) {
            super(2);
            a = pair.a;
            b_4 = pair.b;
        }

        @Override
        public int a() {
            int size = com.crashlytics.android.c.e.b(1, com.crashlytics.android.c.b.a(a));
            String value = this.b_4;
            // A null value becomes an empty string here and in a(output) alike, keeping size and
            // write in step.
            return size + com.crashlytics.android.c.e.b(2, com.crashlytics.android.c.b.a(value == null ? "" : value));
        }

        @Override
        public void a(com.crashlytics.android.c.e output) throws IOException {
            output.a(1, com.crashlytics.android.c.b.a(a));
            String value = this.b_4;
            output.a(2, com.crashlytics.android.c.b.a(value == null ? "" : value));
        }
    }

    private static final class b extends j {
        private final long a;
        private final long b_4;
        private final String c;
        private final String d;

        public b(com.crashlytics.android.c.a.a.a_2 frame) {
            super(4);
            a = frame.a;
            b_4 = frame.b;
            c = frame.c;
            d = frame.d;
        }

        @Override
        public int a() {
            // Sizes are summed in a different order from the writes, which is harmless because
            // only the total counts.
            int startSize = com.crashlytics.android.c.e.b(1, a);
            int endSize = com.crashlytics.android.c.e.b(2, b_4);
            return com.crashlytics.android.c.e.b(3, com.crashlytics.android.c.b.a(c)) + startSize + endSize
                    + com.crashlytics.android.c.e.b(4, com.crashlytics.android.c.b.a(d));
        }

        @Override
        public void a(com.crashlytics.android.c.e output) throws IOException {
            output.a(1, a);
            output.a(2, b_4);
            output.a(3, com.crashlytics.android.c.b.a(c));
            output.a(4, com.crashlytics.android.c.b.a(d));
        }
    }

    private static final class l extends j {
        private final String a;
        private final String b_4;
        private final long c;

        /**
         * Tag 3 with two string fields and one long, taken from the binary record.
         */
        public l(com.crashlytics.android.c.a.a.e binary) {
            super(3);
            a = binary.a;
            b_4 = binary.b;
            c = binary.c;
        }

        @Override
        public int a() {
            return com.crashlytics.android.c.e.b(1, com.crashlytics.android.c.b.a(a))
                    + com.crashlytics.android.c.e.b(2, com.crashlytics.android.c.b.a(b_4))
                    + com.crashlytics.android.c.e.b(3, c);
        }

        @Override
        public void a(com.crashlytics.android.c.e output) throws IOException {
            output.a(1, com.crashlytics.android.c.b.a(a));
            output.a(2, com.crashlytics.android.c.b.a(b_4));
            output.a(3, c);
        }
    }

    private static final class g extends j {
        private final long a;
        private final String b_4;
        private final String c;
        private final long d;
        private final int e_3;

        public g(com.crashlytics.android.c.a.a.f.a_2 thread) {
            super(3);
            a = thread.a;
            b_4 = thread.b;
            c = thread.c;
            d = thread.d;
            e_3 = thread.e;
        }

        @Override
        public int a() {
            // Field 5 is sized with e.d and written with the int overload, like the int field of
            // m.
            return com.crashlytics.android.c.e.b(1, a)
                    + com.crashlytics.android.c.e.b(2, com.crashlytics.android.c.b.a(b_4))
                    + com.crashlytics.android.c.e.b(3, com.crashlytics.android.c.b.a(c))
                    + com.crashlytics.android.c.e.b(4, d) + com.crashlytics.android.c.e.d(5, e_3);
        }

        @Override
        public void a(com.crashlytics.android.c.e output) throws IOException {
            output.a(1, a);
            output.a(2, com.crashlytics.android.c.b.a(b_4));
            output.a(3, com.crashlytics.android.c.b.a(c));
            output.a(4, d);
            output.a(5, e_3);
        }
    }

    private static final class m extends j {
        private final String a;
        private final int b_4;

        /**
         * Tag 1, with the pairs list as its only child, written after its own fields.
         */
        public m(com.crashlytics.android.c.a.a.f symbol, k pairs) {
            super(1, pairs);
            a = symbol.a;
            b_4 = symbol.b;
        }

        @Override
        public int a() {
            // The label is sized and written only when d() holds, and both places must use the
            // same check; with an empty label only field 2 counts.
            int labelSize = d() ? com.crashlytics.android.c.e.b(1, com.crashlytics.android.c.b.a(a)) : 0;
            return com.crashlytics.android.c.e.d(2, b_4) + labelSize;
        }

        @Override
        public void a(com.crashlytics.android.c.e output) throws IOException {
            if (d()) {
                output.a(1, com.crashlytics.android.c.b.a(a));
            }
            output.a(2, b_4);
        }

        private boolean d() {
            String label = a;
            return label != null && label.length() > 0;
        }
    }

    private static final class f extends j {
        /**
         * Has no fields of its own; its children are written in the order symbols, binary,
         * threads.
         */
        public f(l binary, k symbols, k threads) {
            super(1, symbols, binary, threads);
        }
    }

    private static final class a_2 extends j {
        /**
         * Tag 3; the process node is written before the keys.
         */
        public a_2(f process, k keys) {
            super(3, process, keys);
        }
    }

    private static final class h extends j {
        com.crashlytics.android.c.b a;

        /**
         * Tag 6 with the log object as field 1.
         */
        public h(com.crashlytics.android.c.b log) {
            super(6);
            a = log;
        }

        @Override
        public int a() {
            return com.crashlytics.android.c.e.b(1, a);
        }

        @Override
        public void a(com.crashlytics.android.c.e output) throws IOException {
            output.a(1, a);
        }
    }

    private static final class d extends j {
        private final float a;
        private final int b;
        private final boolean c;
        private final int d;
        private final long e_3;
        private final long f;

        public d(float rate, int depth, boolean truncated, int count, long start, long end) {
            super(5);
            a = rate;
            b = depth;
            c = truncated;
            d = count;
            e_3 = start;
            f = end;
        }

        @Override
        public int a() {
            // Field 2 is sized with e.f and written with output.c, while field 4 uses e.d with
            // output.a; each size call must stay paired with its write call.
            return com.crashlytics.android.c.e.b(1, a) + 0 + com.crashlytics.android.c.e.f(2, b)
                    + com.crashlytics.android.c.e.b(3, c) + com.crashlytics.android.c.e.d(4, d)
                    + com.crashlytics.android.c.e.b(5, e_3) + com.crashlytics.android.c.e.b(6, f);
        }

        @Override
        public void a(com.crashlytics.android.c.e output) throws IOException {
            output.a(1, a);
            output.c(2, b);
            output.a(3, c);
            output.a(4, d);
            output.a(5, e_3);
            output.a(6, f);
        }
    }

    private static final class e extends j {
        private final long a;
        private final String b_4;

        /**
         * Root node with tag 10; the event id and name are its fields.
         */
        public e(long id, String name, j... children) {
            super(10, children);
            a = id;
            b_4 = name;
        }

        @Override
        public int a() {
            return com.crashlytics.android.c.e.b(1, a)
                    + com.crashlytics.android.c.e.b(2, com.crashlytics.android.c.b.a(b_4));
        }

        @Override
        public void a(com.crashlytics.android.c.e output) throws IOException {
            output.a(1, a);
            output.a(2, com.crashlytics.android.c.b.a(b_4));
        }
    }

    private static final class i extends j {
        public i() {
            super(0);
        }

        /**
         * Returning 0 here and writing nothing below means this node adds nothing to a parent's
         * size or output.
         */
        @Override
        public int b() {
            return 0;
        }

        @Override
        public void b(com.crashlytics.android.c.e output) {
        }
    }

    // Plain list of nodes, written one after another without a tag of its own.
    private static final class k extends j {
        /**
         * Kept apart from j's children; because b and b(output) are overridden, the tag 0 passed
         * to super is never written and only the nodes' own encodings appear, summed for the size.
         */
        private final j[] a;

        public k(j... nodes) {
            super(0);
            a = nodes;
        }

        @Override
        public void b(com.crashlytics.android.c.e output) throws IOException {
            j[] nodes = a;
            for (j node : nodes) {
                node.b(output);
            }
        }

        @Override
        public int b() {
            j[] nodes = a;
            int total = 0;
            for (j node : nodes) {
                total += node.b();
            }
            return total;
        }
    }
}
