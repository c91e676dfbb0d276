/*
 * Attaches to the JVM whose pid is args[0] and loads the jar or directory holding this class into
 * it as an agent.
 */
package com.ai.appframe2.complex.hp;

import com.sun.tools.attach.VirtualMachine;

import java.io.File;
import java.util.Arrays;

/**
 * 命令行:java -jar hotpatch.jar pid 路径 类名...
 * 连接到pid对应的JVM,把本jar作为agent加载进去
 */
public class HotPatchAttach {

    public static void main(String[] args) throws Exception {
        String agentJar = new File(HotPatchAttach.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
        VirtualMachine vm = VirtualMachine.attach(args[0]);
        try {
            // The remaining arguments, path then class names, reach the agent as one space-joined
            // string.
            vm.loadAgent(agentJar, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        } finally {
            vm.detach();
        }
    }
}
