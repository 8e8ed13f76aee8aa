/*
 * Checked counterpart of PrintRuntimeException that carries an ExceptionCode. Callers must declare
 * or catch it.
 */
package com.sankuai.erp.print.exception;

/**
 * 打印系统异常类
 * 这里使用继承Exception的类，而不是继承RuntimeException的类
 *
 */
public class PrintScheduleException extends Exception {

    private ExceptionCode mExceptionCode = ExceptionCode.UNKNOWN_EXCEPTION;

    public PrintScheduleException(ExceptionCode code) {
        super();
        mExceptionCode = code;
    }

    public PrintScheduleException(ExceptionCode code, String detailMessage) {
        super(detailMessage);
        mExceptionCode = code;
    }

    public PrintScheduleException(ExceptionCode code, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        mExceptionCode = code;
    }

    /**
     * Falls back to the UNKNOWN_EXCEPTION category when no code is given.
     */
    public PrintScheduleException() {
        this(ExceptionCode.UNKNOWN_EXCEPTION);
    }

    /**
     * Copies the runtime exception's code, message and cause. The runtime exception itself does
     * not become the cause, so its stack trace is dropped.
     */
    public PrintScheduleException(PrintRuntimeException e) {
        this(e.getExceptionCode(), e.getMessage(), e.getCause());
    }

    public ExceptionCode getExceptionCode() {
        return mExceptionCode;
    }

}
