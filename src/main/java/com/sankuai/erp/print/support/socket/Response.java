/*
 * Mutable holder pairing an action code with a typed payload. copyFrom copies both fields by
 * reference and returns this for chaining.
 */
package com.sankuai.erp.print.support.socket;

public class Response<T> {
    private int mAction;
    private T mContent;

    public int getAction() {
        return mAction;
    }

    public void setAction(int mAction) {
        this.mAction = mAction;
    }

    public T getContent() {
        return mContent;
    }

    public void setContent(T mContent) {
        this.mContent = mContent;
    }

    Response<T> copyFrom(Response<T> src) {
        this.mAction = src.getAction();
        this.mContent = src.getContent();
        return this;
    }
}
