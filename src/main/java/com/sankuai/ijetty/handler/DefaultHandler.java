package com.sankuai.ijetty.handler;

/**
 * 放在所有上下文之后的处理器：没有上下文处理的请求返回 404 和已发布上下文的列表
 */
public class DefaultHandler extends org.eclipse.jetty.server.handler.DefaultHandler {
}
