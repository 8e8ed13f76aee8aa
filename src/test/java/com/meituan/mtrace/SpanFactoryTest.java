/*
 * Checks how SpanFactory.genClientSpan derives a child span from a parent. The child keeps the
 * parent's trace id and extends its span id with the parent's next span number. It also takes the
 * parent's local endpoint, debug flag and forever context, and it receives the parent's local
 * one-step context as its remote one. A null or virtual parent starts a fresh trace instead.
 */
package com.meituan.mtrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpanFactoryTest {

    @Test
    public void clientSpanContinuesTheParentsTraceAndCarriesItsContexts() {
        Span parent = new Span("trace-1", "1.2", "server");
        parent.setLocal("app", "127.0.0.1", 8080);
        parent.setDebug(true);
        parent.getForeverContext().put("user", "42");
        parent.getLocalOneStepContext().put("step", "a");
        // After two advances of the parent's counter, genClientSpan takes the third number, giving
        // "1.2" plus ".3"; the second child built below takes the fourth, "1.2.4".
        parent.nextSpanNum();
        parent.nextSpanNum();

        Span child = SpanFactory.genClientSpan(parent, "db");
        assertEquals("trace-1", child.getTraceId());
        assertEquals("1.2.3", child.getSpanId());
        assertEquals("db", child.getSpanName());
        assertEquals(parent, child.getParent());
        assertEquals("app", child.getLocalAppKey());
        assertEquals(8080, child.getLocalPort());
        assertTrue(child.isDebug());
        assertEquals("42", child.getForeverContext().get("user"));
        // What the parent held as its local one-step context reaches the child as the remote
        // one-step context.
        assertEquals("a", child.getRemoteOneStepContext().get("step"));
        assertEquals("1.2.4", SpanFactory.genClientSpan(parent, "db").getSpanId());
    }

    @Test
    public void rootAndVirtualParentsGiveFreshTraces() {
        // With no parent the span is a root with id "0" and a newly generated trace id, which
        // differs from the one a plain Span constructor produces.
        Span root = SpanFactory.genClientSpan(null, "a");
        assertEquals("0", root.getSpanId());
        assertNotEquals(root.getTraceId(), new Span("a").getTraceId());

        Span virtual = SpanFactory.getVirtualSpan();
        virtual.getForeverContext().put("user", "42");
        // A virtual parent gives no trace id and no parent link, yet its forever context is still
        // copied into the child.
        Span child = SpanFactory.genClientSpan(virtual, "b");
        assertNotEquals(virtual.getTraceId(), child.getTraceId());
        assertNull(child.getParent());
        assertEquals("42", child.getForeverContext().get("user"));
    }
}
