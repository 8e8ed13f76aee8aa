/*
 * An enum whose only constant is DEFAULT.
 */
package com.sankuai.meituan.lx.entity;

/**
 * 事件级别
 */
public enum EventLevel {
    DEFAULT
}
