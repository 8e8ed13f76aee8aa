/*
 * Moves trace state between threads: getTransContext snapshots the current server context and
 * transmissible thread locals, backupAndSetTransContext installs a snapshot while returning what
 * it displaced, and restoreBackupTransContext puts the displaced values back. Callers pair the
 * last two in try/finally on the same thread, passing restore the object that install returned.
 */
package com.meituan.mtrace.thread;

import com.meituan.mtrace.context.Context;
import com.meituan.mtrace.context.TransmissibleContext;
import com.meituan.mtrace.context.TransmissibleThreadLocal;

/**
 * TraceContextHandler
 *
 */
public class TraceContextHandler {
    private TraceContextHandler() {
    }

    public static TransmissibleContext getTransContext() {
        Object originSpan = Context.getServerContext();
        Object threadLocal = TransmissibleThreadLocal.Transmitter.capture();
        return new TransmissibleContext(originSpan, threadLocal);
    }

    public static TransmissibleContext backupAndSetTransContext(TransmissibleContext transContext) {
        // A null snapshot installs nothing and yields null, which restoreBackupTransContext then
        // ignores, so the pair stays balanced.
        if (transContext == null) {
            return null;
        }
        Object span = transContext.getSpan();
        Object threadLocal = transContext.getThreadLocalContext();

        //设置 TraceContext
        Object backupSpan = TraceContextHandler.backupAndSet(span);

        //设置 TransmissibleThreadLocal
        Object backupThreadLocal = TransmissibleThreadLocal.Transmitter.replay(threadLocal);

        // The returned object holds the previous values, not the installed ones, which is what
        // restore needs.
        return new TransmissibleContext(backupSpan, backupThreadLocal);
    }


    public static void restoreBackupTransContext(TransmissibleContext transContext) {
        if (transContext == null) {
            return;
        }
        Object span = transContext.getSpan();
        Object threadLocal = transContext.getThreadLocalContext();

        //恢复 TraceContext
        TraceContextHandler.restoreBackup(span);

        //恢复 TransmissibleThreadLocal
        TransmissibleThreadLocal.Transmitter.restore(threadLocal);
    }

    public static Object backupAndSet(Object transmitting) {
        Object bak = Context.getServerContext();
        Context.setServerContext(transmitting);
        return bak;
    }

    public static void restoreBackup(Object backup) {
        Context.setServerContext(backup);
    }
}
