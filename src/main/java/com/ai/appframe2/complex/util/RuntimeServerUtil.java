package com.ai.appframe2.complex.util;

import java.lang.management.ManagementFactory;

public class RuntimeServerUtil {

    /**
     * 服务名:系统属性appframe.server.name,否则为JVM的运行时名称
     */
    public static String getServerName() {
        String name = System.getProperty("appframe.server.name");
        if (name == null || name.trim().length() == 0) {
            name = ManagementFactory.getRuntimeMXBean().getName();
        }
        return name;
    }
}
