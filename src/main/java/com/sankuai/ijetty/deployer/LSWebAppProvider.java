package com.sankuai.ijetty.deployer;

import org.eclipse.jetty.deploy.providers.WebAppProvider;

/**
 * 发布 webapps 目录下的 war 和目录的 WebAppProvider
 */
public class LSWebAppProvider extends WebAppProvider {
}
