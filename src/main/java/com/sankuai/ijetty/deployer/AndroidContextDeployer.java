package com.sankuai.ijetty.deployer;

import org.eclipse.jetty.deploy.ContextDeployer;

/**
 * Jetty 的 ContextDeployer（发布 contexts 目录下的上下文描述文件）
 */
public class AndroidContextDeployer extends ContextDeployer {
}
