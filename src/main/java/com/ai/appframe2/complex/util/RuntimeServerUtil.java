/*
 * Resolves the server name, with the system property taking priority over the JVM runtime name.
 */
package com.ai.appframe2.complex.util;

import com.ai.appframe2.complex.hp.util.HotPatchUtil;

import java.lang.management.ManagementFactory;

public class RuntimeServerUtil {

    /**
     * 服务名:系统属性appframe.server.name,否则为JVM的运行时名称
     */
    public static String getServerName() {
        String name = System.getProperty("appframe.server.name");
        // Whitespace-only values count as unset, so " " falls back to the runtime name.
        if (HotPatchUtil.isBlank(name)) {
            name = ManagementFactory.getRuntimeMXBean().getName();
        }
        return name;
    }
}
