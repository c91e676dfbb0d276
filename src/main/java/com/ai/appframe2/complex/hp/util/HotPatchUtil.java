/*
 * Small JDK-only helpers for blank checks, logging to standard error, splitting, stream reading,
 * directory creation, and reading the current process id and Java version.
 */
package com.ai.appframe2.complex.hp.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.regex.Pattern;

/**
 * hotpatch的工具类,作为agent的一部分运行在被patch的JVM中,只使用JDK
 */
public class HotPatchUtil {

    public static boolean isBlank(String str) {
        return (str == null) || (str.trim().length() == 0);
    }

    public static void logError(String msg) {
        System.err.println(msg);
    }

    public static void logError(String msg, Throwable ex) {
        System.err.println(msg);
        if (ex != null) {
            ex.printStackTrace(System.err);
        }
    }

    public static String[] split(String str, String separator) {
        if (str == null) {
            return null;
        }
        // Pattern.quote makes the separator literal, and limit -1 keeps trailing empty fields, so
        // "a,b," split on "," gives three parts.
        return str.split(Pattern.quote(separator), -1);
    }

    public static String replace(String str, String search, String replacement) {
        return str.replace(search, replacement);
    }

    public static byte[] toByteArray(InputStream is) throws IOException {
        try {
            return is.readAllBytes();
        } finally {
            is.close();
        }
    }

    public static File getHotPatchTmpDir() {
        return new File(System.getProperty("java.io.tmpdir"), "hotpatch");
    }

    public static boolean isJDK6() {
        String version = System.getProperty("java.specification.version");
        // Old-style versions such as "1.8" compare the minor number, 8 >= 6; newer ones such as
        // "11" count as true.
        if (version.startsWith("1.")) {
            return Integer.parseInt(version.substring(2)) >= 6;
        }
        return true;
    }

    public static void forceMkdir(File dir) throws IOException {
        // mkdirs returns false when the directory already exists, so only a path that is still not
        // a directory fails.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("无法创建目录:" + dir);
        }
    }

    public static String getPID() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // Takes the text before the first '@' of the runtime name, so "1234@host" gives "1234"; a
        // name without '@' makes substring throw.
        return name.substring(0, name.indexOf('@'));
    }
}
