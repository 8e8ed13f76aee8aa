/*
 * Each instance gets a random UUID at construction, fixed for its lifetime.
 */
package com.sankuai.erp.print.support.socket;

import java.util.UUID;

public abstract class UUIDResponseCallback<T> implements ResponseCallback<T> {

    private String uuid = UUID.randomUUID().toString();

    public String getUuid() {
        return uuid;
    }
}
