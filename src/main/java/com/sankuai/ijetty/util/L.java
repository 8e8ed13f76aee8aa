/*
 * Static logging front for the app: a shared log4j logger named IJETTY plus Android logcat under a
 * tag. The debug flag stays false until enableDebug is called, and it gates only the logcat
 * output. Overloads that call log4j do so before the check, so log4j receives those messages
 * whatever the flag.
 */
package com.sankuai.ijetty.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 日志输出封装类，便于灵活的开启关闭日志组件
 */
public class L {
  private static final Logger logger = LogManager.getLogger("IJETTY");
  /**
   * Debug入口
   */
  private static boolean isDebug;
  private final static String TAG = "I-Jetty";

  public static void d(String msg) {
    if (!isDebug) {
      return;
    }
    Log.d(TAG, msg);
  }

  public static void d(Object msg) {
    logger.debug(msg);
    if (!isDebug) {
      return;
    }
    Log.d(TAG, String.valueOf(msg));
  }

  public static void e(String msg) {
    logger.error(msg);
    if (!isDebug) {
      return;
    }
    Log.e(TAG, msg);
  }

  /**
   * The stack trace is flattened to text by getStackTrace and passed into the {} placeholder. For
   * example, msg "boom" logs "boom: " followed by the exception line and its frames.
   */
  public static void e(String msg, Throwable t) {
    logger.error(msg + ": {}", getStackTrace(t));
    if (!isDebug) {
      return;
    }
    Log.e(TAG, msg, t);
  }

  public static void w(String msg) {
    logger.warn(msg);
    if (!isDebug) {
      return;
    }
    Log.w(TAG, msg);
  }

  public static void w(String msg, Throwable t) {
    if (!isDebug) {
      return;
    }
    Log.w(TAG, msg, t);
  }

  public static void i(String msg) {
    if (!isDebug) {
      return;
    }
    Log.i(TAG, msg);
  }

  public static void i(String msg, Throwable t) {
    if (!isDebug) {
      return;
    }
    Log.i(TAG, msg, t);
  }

  public static void d(String msg, Throwable t) {
    if (!isDebug) {
      return;
    }
    Log.d(TAG, msg, t);
  }

  /**
   * The TAG parameter shadows the constant, so logcat uses the caller's tag while log4j still logs
   * under IJETTY.
   */
  public static void d(String TAG, String msg) {
    logger.debug(msg);
    if (!isDebug) {
      return;
    }
    Log.d(TAG, msg);
  }

  public static void e(String TAG, String msg) {
    logger.error(msg);
    if (!isDebug) {
      return;
    }
    Log.e(TAG, msg);
  }

  public static void i(String TAG, String msg) {
    logger.debug(msg);
    if (!isDebug) {
      return;
    }
    Log.d(TAG, msg);
  }

  public static void w(String TAG, String msg) {
    logger.debug(msg);
    if (!isDebug) {
      return;
    }
    Log.d(TAG, msg);
  }

  public static void v(String msg) {
    logger.debug(msg);
    if (!isDebug) {
      return;
    }
    Log.v(TAG, msg);
  }

  public static void wtf(String msg) {
    logger.warn(msg);
    if (!isDebug) {
      return;
    }
    Log.wtf(TAG, msg);
  }

  public static void enableDebug() {
    isDebug = true;
  }

  public static void disableDebug() {
    isDebug = false;
  }

  public static boolean isDebug() {
    return isDebug;
  }

  /**
   * Prints t into a StringWriter through an auto-flushing PrintWriter and returns the collected
   * text; t must not be null.
   */
  public static String getStackTrace(Throwable t) {
    final StringWriter result = new StringWriter();
    final PrintWriter printWriter = new PrintWriter(result, true);
    t.printStackTrace(printWriter);
    return result.getBuffer().toString();
  }

}
