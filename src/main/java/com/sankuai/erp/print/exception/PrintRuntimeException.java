/*
 * Unchecked print error that carries an ExceptionCode, so callers can branch on the category
 * instead of the message text.
 */
package com.sankuai.erp.print.exception;

/**
 * 打印系统异常类
 */
public class PrintRuntimeException extends RuntimeException {

    /**
     * Every constructor overwrites this default with its argument, so passing a null code leaves
     * the field null.
     */
    private ExceptionCode mExceptionCode = ExceptionCode.UNKNOWN_EXCEPTION;

    public PrintRuntimeException(ExceptionCode code) {
        super();
        mExceptionCode = code;
    }

    public PrintRuntimeException(ExceptionCode code, String detailMessage) {
        super(detailMessage);
        mExceptionCode = code;
    }

    public PrintRuntimeException(ExceptionCode code, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        mExceptionCode = code;
    }

    public ExceptionCode getExceptionCode() {
        return mExceptionCode;
    }

}
