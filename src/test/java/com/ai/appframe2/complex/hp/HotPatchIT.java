/*
 * Integration tests that run HotPatchAttach against this test JVM's own pid and check that
 * Greeter's hello() changes while Untouched's does not. compile and jar build the patch inputs
 * from generated source. The agent's messages land on System.err, which each test captures and
 * inspects through log(). One test instead starts a second JVM from main(), attaches to it and
 * reads that process's error output from a file.
 */
package com.ai.appframe2.complex.hp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.appframe2.complex.hp.util.HotPatchUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** 被patch的类 */
class Greeter {
    String hello() {
        return "old";
    }
}

/** 不应被改变的类 */
class Untouched {
    String hello() {
        return "old";
    }
}

/**
 * JVM连接自己并加载target/hotpatch.jar作为agent;本类就是searchClass(见pom.xml)
 */
public class HotPatchIT {

    static final String PID = HotPatchUtil.getPID();
    static final String PKG = "com.ai.appframe2.complex.hp.";

    /**
     * Receives System.err during a test; the agent runs in this JVM, so its messages end up here.
     */
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private final PrintStream oldErr = System.err;

    /** 编译一个hello()返回value的新版本,返回classes目录 */
    static File compile(String cls, String value) throws Exception {
        File dir = Files.createTempDirectory("hp").toFile();
        File src = new File(dir, cls + ".java");
        // Writes a one-method class in this package whose hello() returns value, e.g.
        // compile("Greeter", "folder") yields a Greeter returning "folder".
        Files.write(src.toPath(), ("package com.ai.appframe2.complex.hp; class " + cls
                + " { String hello() { return \"" + value + "\"; } }").getBytes("UTF-8"));
        // Exit code 0 from the system compiler means the class file was produced in dir under its
        // package path.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), src.getPath()));
        return dir;
    }

    static File jar(File classes, String cls) throws Exception {
        // The entry name mirrors the package path, e.g. com/ai/appframe2/complex/hp/Greeter.class,
        // and the jar holds only that one class.
        String entry = PKG.replace('.', '/') + cls + ".class";
        File jar = new File(classes, "patch.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry(entry));
        out.write(Files.readAllBytes(new File(classes, entry).toPath()));
        out.close();
        return jar;
    }

    @Before
    public void captureErr() throws Exception {
        System.setErr(new PrintStream(err, true, "UTF-8"));
    }

    @After
    public void restoreErr() {
        System.setErr(oldErr);
        // Replays the captured output on the real standard error so it is not lost.
        oldErr.print(err);
    }

    private String log() throws Exception {
        return err.toString("UTF-8");
    }

    private void refused(String[] args, String message) throws Exception {
        try {
            HotPatchAttach.main(args);
            fail();
        } catch (Exception ex) {
            // The captured log is the assertion message, shown when the expected text is missing.
            assertTrue(log(), log().contains(message));
        }
    }

    /** 没有加载searchClass的JVM */
    public static void main(String[] args) throws Exception {
        System.out.println("ready");
        // Stays alive long enough for the parent test to attach; the printed "ready" tells the
        // parent it has started.
        Thread.sleep(60000);
    }

    @Test
    public void patchesFromFolderAndJar() throws Exception {
        HotPatchAttach.main(new String[] { PID, compile("Greeter", "folder").getPath(), PKG + "Greeter" });
        assertEquals("folder", new Greeter().hello());
        HotPatchAttach.main(new String[] { PID, jar(compile("Greeter", "jar"), "Greeter").getPath(), PKG + "Greeter" });
        assertEquals("jar", new Greeter().hello());
        // Confirms by its log line that the second patch went through the jar branch.
        assertTrue(log().contains("从jar文件"));
    }

    @Test
    public void refusesClassFileThatCannotBeRead() throws Exception {
        // Points at the generated .java source, an existing file that is not a jar.
        File notJar = new File(compile("Untouched", "new"), "Untouched.java");
        refused(new String[] { PID, notJar.getPath(), PKG + "Untouched", "com.example.Missing" }, "Untouched没有读取到class文件,hotpatch失败");
        assertEquals("old", new Untouched().hello());
        assertTrue(log().contains("com.example.Missing对应的类无法找到"));
        assertTrue(log().contains("路径是文件但不是jar包,不进行hotpatch"));
    }

    @Test
    public void refusesBadArguments() throws Exception {
        refused(new String[] { PID, "/no/such/path", PKG + "Greeter" }, "路径:/no/such/path无法找到");
        refused(new String[] { PID, System.getProperty("java.io.tmpdir") }, "必须传人绝对路径和类名");
    }

    @Test
    public void refusesWhenSearchClassIsNotLoaded() throws Exception {
        File childErr = File.createTempFile("child", ".log");
        // -Dfile.encoding=UTF-8 and the redirected stderr file let the child's messages be read
        // back as UTF-8 below.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
                "-cp", System.getProperty("java.class.path"), HotPatchIT.class.getName()).redirectError(childErr).start();
        try {
            // Blocks until the child prints "ready", so the attach does not race the child's
            // startup.
            new BufferedReader(new InputStreamReader(child.getInputStream())).readLine();
            try {
                HotPatchAttach.main(new String[] { String.valueOf(child.pid()), System.getProperty("java.io.tmpdir"), PKG + "Greeter" });
                fail();
            } catch (Exception ex) {
                String log = new String(Files.readAllBytes(childErr.toPath()), "UTF-8");
                assertTrue(log, log.contains("无法获得类:com.ai.appframe2.complex.xml.XMLHelper对应的ClassLoader"));
            }
        } finally {
            // Kills the child whether or not the assertion held, since it would otherwise sleep
            // for a minute.
            child.destroy();
        }
    }
}
