/*
 * Checks how Request handles headers: a lookup by name ignores case and takes the first match, a
 * builder made from an existing request edits a copy, and a null header list becomes empty.
 */
package com.sankuai.meituan.retrofit2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RequestTest {

    @Test
    public void headerLookupIgnoresCaseAndTakesTheFirst() {
        Request request = new Request.Builder().url("http://host/")
                .addHeader("Accept", "a").addHeader("ACCEPT", "b").build();
        assertEquals("a", request.header("accept"));
        assertNull(request.header("Missing"));
        // A null name gives null rather than an exception.
        assertNull(request.header(null));
    }

    @Test
    public void builderEditsLeaveTheSourceRequestAndCallerListUntouched() {
        List<Header> headers = new ArrayList<>(Arrays.asList(new Header("A", "1"), new Header("a", "2"), new Header("B", "3")));
        Request source = new Request("http://host/", "GET", headers, null);
        // Clearing the caller's list after construction must not reach the request, which still
        // reports three headers below.
        headers.clear();

        // Trace: header("a", "x") replaces both A=1 and a=2 with one a=x, removeHeader("b") drops
        // B=3 whatever its case, and C=4 is added, which leaves two headers.
        Request edited = source.newBuilder().header("a", "x").removeHeader("b").addHeader("C", "4").build();

        assertEquals(3, source.headers().size());
        assertEquals("1", source.header("a"));
        assertEquals("3", source.header("B"));
        assertEquals(2, edited.headers().size());
        assertEquals("x", edited.header("A"));
        assertEquals("4", edited.header("c"));
        assertEquals("http://host/", edited.url());
    }

    @Test
    public void nullHeadersBecomeEmpty() {
        assertTrue(new Request("http://host/", "GET", null, null).headers().isEmpty());
        assertTrue(new Request.Builder().url("http://host/").headers(null).build().headers().isEmpty());
    }
}
