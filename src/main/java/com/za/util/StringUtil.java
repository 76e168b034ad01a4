/*
 * Tests for a null or whitespace-only string by trimming it before measuring its length.
 */
package com.za.util;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * @return true: null 或空白串
     */
    public static boolean isNull(String str) {
        return str == null || str.trim().length() == 0;
    }
}
