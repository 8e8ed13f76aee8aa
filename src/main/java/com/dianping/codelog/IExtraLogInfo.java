package com.dianping.codelog;

/**
 * 接入方在 init 时传入，用于提供需要扩展的信息。
 */
public interface IExtraLogInfo {
}
