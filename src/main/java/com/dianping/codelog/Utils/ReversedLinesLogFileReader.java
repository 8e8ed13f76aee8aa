/*
 * Reads a log file line by line starting from its end, so the newest lines come first.
 */
package com.dianping.codelog.Utils;

import org.apache.commons.io.input.ReversedLinesFileReader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * 从文件末尾开始逐行读取，读到文件开头时 readLine 返回 null。
 */
public class ReversedLinesLogFileReader extends ReversedLinesFileReader {

    public ReversedLinesLogFileReader(File file, Charset charset) throws IOException {
        // Hands the file as a Path to the parent, which opens it and may throw IOException.
        super(file.toPath(), charset);
    }
}
