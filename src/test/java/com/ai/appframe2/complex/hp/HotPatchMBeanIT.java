/*
 * Tests that call the HotPatch MBean through the platform MBeanServer, registered once for the
 * class under hotpatch:type=HotPatch. Patches are built with HotPatchIT.compile and jar, and each
 * call picks a hotPatch overload by its JMX signature. Success shows in Shown's hello() and in the
 * CurrentHotPatchClasses attribute, and failures show as MBeanException.
 */
package com.ai.appframe2.complex.hp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.appframe2.complex.hp.mbean.HotPatch;
import com.ai.appframe2.complex.hp.util.HotPatchUtil;
import com.ai.appframe2.complex.util.RuntimeServerUtil;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Arrays;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;

/** 通过MBean被patch的类 */
class Shown {
    String hello() {
        return "old";
    }
}

/**
 * 像应用服务器那样注册HotPatch,通过JMX调用;JVM连接自己
 */
public class HotPatchMBeanIT {

    static final String SHOWN = HotPatchIT.PKG + "Shown";
    /**
     * Signature for the byte[] and String[] overload; "[B" is the JVM name of byte[].
     */
    static final String[] BYTES = { "[B", "[Ljava.lang.String;" };
    /**
     * Signature for the path String and String[] overload.
     */
    static final String[] PATH = { "java.lang.String", "[Ljava.lang.String;" };

    static MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    static ObjectName name;

    @BeforeClass
    public static void register() throws Exception {
        name = new ObjectName("hotpatch:type=HotPatch");
        // Registering a second MBean under the same name would throw, so this runs once per class
        // in @BeforeClass.
        server.registerMBean(new HotPatch(), name);
    }

    @Test
    public void patchesFromJarBytes() throws Exception {
        byte[] jar = Files.readAllBytes(HotPatchIT.jar(HotPatchIT.compile("Shown", "bytes"), "Shown").toPath());
        server.invoke(name, "hotPatch", new Object[] { jar, new String[] { SHOWN } }, BYTES);
        assertEquals("bytes", new Shown().hello());
        File written = new File(HotPatchUtil.getHotPatchTmpDir() + "/patches/" + RuntimeServerUtil.getServerName() + ".jar");
        assertArrayEquals(jar, Files.readAllBytes(written.toPath()));
    }

    @Test
    public void patchesFromPathAndListsClasses() throws Exception {
        String folder = HotPatchIT.compile("Shown", "path").getPath();
        server.invoke(name, "hotPatch", new Object[] { folder, new String[] { SHOWN } }, PATH);
        assertEquals("path", new Shown().hello());
        // Expects the patched class name among the CurrentHotPatchClasses values.
        assertTrue(Arrays.asList((String[]) server.getAttribute(name, "CurrentHotPatchClasses")).contains(SHOWN));
    }

    @Test
    public void refusesJarWithoutTheClass() throws Exception {
        byte[] jar = Files.readAllBytes(HotPatchIT.jar(HotPatchIT.compile("Greeter", "other"), "Greeter").toPath());
        try {
            // The jar holds only Greeter, so asking for Untouched has no class bytes to use.
            server.invoke(name, "hotPatch", new Object[] { jar, new String[] { HotPatchIT.PKG + "Untouched" } }, BYTES);
            fail();
        } catch (MBeanException ex) {
            assertFalse(Arrays.asList((String[]) server.getAttribute(name, "CurrentHotPatchClasses")).contains(HotPatchIT.PKG + "Untouched"));
        }
    }

    private void refused(Object[] params, String[] signature, String message) throws Exception {
        try {
            server.invoke(name, "hotPatch", params, signature);
            fail();
        } catch (MBeanException ex) {
            // MBeanException wraps what the MBean threw, and the cause's message must match
            // exactly.
            assertEquals(message, ex.getCause().getMessage());
        }
    }

    @Test
    public void refusesEmptyArguments() throws Exception {
        refused(new Object[] { new byte[0], new String[] { SHOWN } }, BYTES, "hotpatch对应的jarBytes为空");
        refused(new Object[] { new byte[] { 1 }, new String[0] }, BYTES, "hotpatch对应的class为空");
        // A path of one space is blank after trimming.
        refused(new Object[] { " ", new String[] { SHOWN } }, PATH, "hotpatch对应的路径为空");
        // A null class array is refused with the same message as an empty one.
        refused(new Object[] { "/tmp", null }, PATH, "hotpatch对应的class为空");
    }
}
