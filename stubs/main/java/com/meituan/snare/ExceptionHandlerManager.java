// Stand-in for the native crash catcher of the crash-report SDK (served by no registry): the members the app calls. No native crash is caught.
package com.meituan.snare;

public class ExceptionHandlerManager {
    private static ExceptionHandler handler;

    public static void register(ExceptionHandler exceptionHandler) {
        handler = exceptionHandler;
    }
}
