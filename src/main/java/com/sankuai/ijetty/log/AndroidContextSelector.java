package com.sankuai.ijetty.log;

import org.apache.logging.log4j.core.selector.BasicContextSelector;

/**
 * 整个应用共用一个 LoggerContext（Android 上不按 ClassLoader 区分）
 */
public class AndroidContextSelector extends BasicContextSelector {
}
