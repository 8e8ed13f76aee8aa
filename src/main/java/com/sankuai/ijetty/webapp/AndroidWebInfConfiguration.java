package com.sankuai.ijetty.webapp;

import org.eclipse.jetty.webapp.WebInfConfiguration;

/**
 * 解压 war、准备临时目录和 WEB-INF 类路径的 webapp 配置
 */
public class AndroidWebInfConfiguration extends WebInfConfiguration {
}
