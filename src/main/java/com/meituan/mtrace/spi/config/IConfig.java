package com.meituan.mtrace.spi.config;

import com.meituan.mtrace.Span;

/**
 * ConfigSingleton creates implementations by reflection, so they need an accessible no-argument
 * constructor.
 */
public interface IConfig {
    /**
     * 是否本次trace需要进行采样
     *
     * @param span 一次跨进程调用(span)的基本监控信息
     * @return true 采样，false 不采样
     */
    boolean isSample(Span span);

    /**
     * 获取配置项key对应的value
     *
     * @param key 配置项对应的key
     * @return 配置项对应的value
     */
    String get(String key);

    /**
     * 获取泳道编码
     *
     * @return 泳道编码
     */
    String getLocalSwimlane();
}
