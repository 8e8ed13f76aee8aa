package com.sankuai.meituan.lx.network.dto;

/**
 * 上报结果
 */
public class RealResponse {
    /**
     * HTTP状态码
     */
    public int status;
}
