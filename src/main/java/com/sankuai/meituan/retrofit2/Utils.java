/*
 * Checks bounds in long arithmetic and compares arrayLength - offset with count, so no sum can
 * overflow. Length 10, offset 8, count 3 throws; offset 10 with count 0 passes.
 */
package com.sankuai.meituan.retrofit2;

final class Utils {
    private Utils() {
    }

    /**
     * Throws ArrayIndexOutOfBoundsException unless offset and count are a range inside the array.
     */
    static void checkOffsetAndCount(long arrayLength, long offset, long count) {
        if (offset < 0 || count < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw new ArrayIndexOutOfBoundsException(
                    "length=" + arrayLength + ", offset=" + offset + ", count=" + count);
        }
    }
}
