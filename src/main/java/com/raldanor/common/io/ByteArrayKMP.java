package com.raldanor.common.io;

import com.raldanor.timing.Timing;
import com.raldanor.timing.Traced;

import java.lang.annotation.Annotation;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * Searches arrays of bytes for a pattern of bytes, in the way
 * {@link String#indexOf(String)} does for strings.
 *
 * The following implements a variant of the Knuth-Morris-Pratt string
 * searching algorithm for raw data analysis.
 *
 * It can be used to scan data in predetermined blocks:
 * <pre>
 * byte data[] = {48, 88, 45, 102, 34, -120, -100, -63, 10, 0};
 * ByteArrayKMP matcher = new ByteArrayKMP( new byte[] { -100, -63 });
 * int index = matcher.search(data);
 * assertEquals(6, index);
 * </pre>
 *
 */
public class ByteArrayKMP {

    private final byte[] patternBytes;
    private final int[] next;

    // join point and annotation used by the woven timing advice of search
    private static JoinPoint.StaticPart searchJoinPoint;
    private static Annotation searchTraced;

    static {
        initJoinPoints();
    }

    /**
     * Builds a new ByteArrayKMP matcher
     *
     * @param pattern
     *            the pattern to search
     */
    public ByteArrayKMP(final byte... pattern) {
        this.patternBytes = pattern;
        // next[i] is the pattern index to fall back to after a mismatch at i, and -1 means move on
        // in the data. For pattern {1, 2, 1, 2} it becomes {-1, 0, 0, 1}.
        this.next = new int[patternBytes.length];
        // The pattern must hold at least one byte. An empty one throws
        // ArrayIndexOutOfBoundsException here.
        this.next[0] = -1;
        // The update part stores j into next[i] after both are incremented, so next[i] is written
        // once the prefix before i has been processed.
        for (int i = 0, j = -1, len = next.length - 1; i < len; ++i, ++j, next[i] = j) {
            while ((j >= 0) && (patternBytes[i] != patternBytes[j])) {
                j = next[j];
            }
        }
    }

    /**
    * Search for the index of {@code patternBytes} in the byte array
    * data:
    *
    * <pre>
    * byte[] data = {48, 88, 45, 102, 34, -120, -100, -63, 10, 0}
    * ByteArrayKMP matcher = new ByteArrayKMP( new byte[] { -100, -63 })
    * int index = matcher.search(data)
    * </pre>
    *
    * @param dataToSearch
    *            the data needed to search
    * @param start
    *            the start of the buffer needed to search
    * @param length
    *            the length of the buffer needed to search
    *
    * @return the index of the first occurrence of the pattern in
    *         array[start, start + length), or -1 if the pattern is not found.
    *         Offsets <code>start</code> and <code>length</code> are used to
    *         define the window for the search.
    * @throws IllegalArgumentException
    *             if <code>start + length</code> exceeds the array length
    */
    @Traced(tag="kmp.search")
    public int search(final byte[] dataToSearch, final int start, final int length) {
        try {
            // The call is routed through the Timing aspect. The arguments and join point are
            // packed for the closure, which runs searchBody.
            final Object[] args = new Object[] { dataToSearch, Conversions.intObject(start),
                    Conversions.intObject(length) };
            final JoinPoint joinPoint = Factory.makeJP(searchJoinPoint, this, this, args);
            final Timing timing = Timing.aspectOf();
            final Object[] state = new Object[] { this, dataToSearch, Conversions.intObject(start),
                    Conversions.intObject(length), joinPoint };
            final ProceedingJoinPoint proceeding = new ByteArrayKMP$SearchClosure(state)
                    .linkClosureAndJoinPoint(69648);
            // The @Traced annotation is looked up by reflection on the first call and read from
            // the static field afterwards.
            Annotation traced = searchTraced;
            if (traced == null) {
                traced = ByteArrayKMP.class.getDeclaredMethod("search", byte[].class, int.class, int.class)
                        .getAnnotation(Traced.class);
                searchTraced = traced;
            }
            return Conversions.intValue(timing.addTimingStatistics(proceeding, (Traced) traced));
        } catch (Throwable t) {
            // Rethrows checked and unchecked throwables unchanged, without wrapping, even though
            // search declares no checked exceptions.
            throw rethrow(t);
        }
    }

    /**
     * Search for the index of {@code patternBytes} in the byte array
     * data, starting at <code>start</code>.
     *
     * @param dataToSearch
     *            the data needed to search
     * @param start
     *            the start of the buffer needed to search
     *
     * @return the index of the first occurrence of the pattern at or after
     *         <code>start</code>, or -1 if the pattern is not found.
     */
    public int search(final byte[] dataToSearch, final int start) {
        // The window runs to the array end. A start past the end gives a negative length and a
        // result of -1.
        return this.search(dataToSearch, start, dataToSearch.length - start);
    }

    /**
     * Search for the index of {@code patternBytes} in the byte array
     * data.
     *
     * @param dataToSearch
     *            the data needed to search
     *
     * @return the index of the first occurrence of the pattern, or -1 if
     *         the pattern is not found.
     */
    public int search(final byte[] dataToSearch) {
        return this.search(dataToSearch, 0);
    }

    static final int searchBody(final ByteArrayKMP self, final byte[] dataToSearch, final int start,
            final int length, final JoinPoint joinPoint) {
        // start + length must not exceed the array. For example, start 4 with length 8 on a
        // 10-byte array throws.
        final int end = start + length;
        if (end > dataToSearch.length) {
            throw new IllegalArgumentException("Invalid range");
        }

        int i = start;
        int j = 0;
        for (; (j < self.next.length) && (i < end); ++i, ++j) {
            while ((j >= 0) && (dataToSearch[i] != self.patternBytes[j])) {
                j = self.next[j];
            }
        }

        // j equals the pattern length only after a full match, with i one past its last byte. In
        // the class example the match at 6..7 ends with i at 8, returning 8 - 2 = 6. A match cut
        // off by the window end returns -1.
        return self.next.length == j ? (i - self.next.length) : -1;
    }

    private static void initJoinPoints() {
        final Factory factory = new Factory("ByteArrayKMP.java", ByteArrayKMP.class);
        searchJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "search", "com.raldanor.common.io.ByteArrayKMP", "[B:int:int",
                        "dataToSearch:start:length", "", "int"), 65);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
