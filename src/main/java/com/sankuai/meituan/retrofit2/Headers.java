/*
 * An immutable header list with a mutable Builder for edits. of copies and wraps the list, and
 * newBuilder copies the current headers into a fresh builder. build passes the builder's list back
 * through of, so neither side ever sees later changes to the other.
 */
package com.sankuai.meituan.retrofit2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of headers. A name may occur more than once.
 */
public final class Headers {
    private final List<Header> headers;

    private Headers(List<Header> headers) {
        this.headers = headers;
    }

    /**
     * A null list gives empty headers. The list is copied, so later edits to it never show here.
     */
    public static Headers of(List<Header> headers) {
        return new Headers(headers == null ? Collections.<Header>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(headers)));
    }

    public List<Header> get() {
        return headers;
    }

    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.headers.addAll(headers);
        return builder;
    }

    public static final class Builder {
        private final List<Header> headers = new ArrayList<>();

        /**
         * Replaces every header of this name (ignoring case) by one with the value.
         */
        public Builder set(String name, String value) {
            // Removing first and then adding puts the new header last: [A:1, b:2, a:3] with
            // set("A", "x") becomes [b:2, A:x].
            removeAll(name);
            return add(name, value);
        }

        /**
         * Earlier headers with the same name are kept; duplicates are allowed.
         */
        public Builder add(String name, String value) {
            headers.add(new Header(name, value));
            return this;
        }

        /**
         * Removes every header of this name, ignoring case.
         */
        public Builder removeAll(String name) {
            // The iterator's own remove drops entries during the loop without a
            // ConcurrentModificationException.
            for (Iterator<Header> iterator = headers.iterator(); iterator.hasNext(); ) {
                if (iterator.next().getName().equalsIgnoreCase(name)) {
                    iterator.remove();
                }
            }
            return this;
        }

        public Headers build() {
            return of(headers);
        }
    }
}
