/*
 * A ClassFileTransformer that supplies replacement bytecode for a fixed set of Class objects and
 * reads it from a jar or a directory tree. transform checks the incoming class against that set
 * and, on a match, returns bytes from getBytesFromFile. For any other class it returns null, which
 * leaves the class unchanged. A failed read also yields null, so the class stays as it was; the
 * caller can only detect this through isFailed.
 */
package com.ai.appframe2.complex.hp;

import com.ai.appframe2.complex.hp.util.HotPatchUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

public class HotPatchTransformer implements ClassFileTransformer {

    private String path = null;

    private Class[] classes = null;

    /**
     * Set by any failed read and never cleared, so one failure keeps isFailed true for the rest of
     * this transformer's life.
     */
    private boolean failed = false;

    public HotPatchTransformer(String path, Class[] classes) {
        this.path = path;
        this.classes = classes;
    }

    public byte[] getBytesFromFile(Class clazz) {
        if (!HotPatchUtil.isBlank(path)) {
            try {
                // 判断路径的合法性
                File f = new File(path);
                if (f.isFile()) {
                    // Jar entries are matched by converting each entry name into a class name, for
                    // example com/x/Foo.class becomes com.x.Foo, and comparing it with
                    // clazz.getName().
                    if (f.getName().endsWith(".jar")) {
                        JarInputStream jis = new JarInputStream(new BufferedInputStream(new FileInputStream(path)));
                        try {
                            JarEntry jarEntry = null;
                            while ((jarEntry = jis.getNextJarEntry()) != null) {
                                if (!jarEntry.isDirectory()) {
                                    String tmpStr = jarEntry.getName();
                                    tmpStr = HotPatchUtil.replace(tmpStr, ".class", "");
                                    tmpStr = HotPatchUtil.replace(tmpStr, "/", ".");
                                    if (tmpStr.equals(clazz.getName())) {
                                        JarFile jf = new JarFile(path);
                                        try {
                                            InputStream is = jf.getInputStream(jarEntry);
                                            HotPatchUtil.logError("从jar文件" + path + "/" + jarEntry.getName() + "中读取到class文件:" + clazz.getName());
                                            // The bytes are read completely before the finally
                                            // blocks close the JarFile and the outer
                                            // JarInputStream.
                                            return HotPatchUtil.toByteArray(is);
                                        } finally {
                                            jf.close();
                                        }
                                    }
                                }
                            }
                        } finally {
                            jis.close();
                        }
                    } else {
                        // This exception is caught below, so a non-jar file ends in failed being
                        // set and null being returned.
                        throw new Exception("路径是文件但不是jar包,不进行hotpatch");
                    }

                } else if (f.isDirectory()) {
                    // A directory is read at path/package/Name.class, for example com.x.Foo$Bar
                    // maps to path + "/com/x/Foo$Bar.class".
                    String tmpStr = clazz.getName();
                    tmpStr = HotPatchUtil.replace(tmpStr, ".", "/");
                    tmpStr = tmpStr + ".class";
                    FileInputStream fi = new FileInputStream(path + "/" + tmpStr);
                    HotPatchUtil.logError("从路径" + path + "/" + tmpStr + "中读取到class文件:" + clazz.getName());
                    return HotPatchUtil.toByteArray(fi);
                } else {
                    throw new Exception("路径既不是文件也不是目录,不进行hotpatch");
                }
            } catch (Throwable ex) {
                HotPatchUtil.logError("读取class文件:" + clazz.getName() + "失败,打patch失败", ex);
            }
        }
        failed = true;
        return null;
    }

    public boolean isFailed() {
        return failed;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> clazz, ProtectionDomain protectionDomain,
            byte[] classfileBuffer) throws IllegalClassFormatException {
        if (classes != null) {
            for (int i = 0; i < classes.length; i++) {
                // Class objects are compared rather than names, so a class with the same name from
                // a loader outside the list is left untouched.
                if (classes[i].equals(clazz)) {
                    HotPatchUtil.logError("类名:" + clazz.getName() + "进行transform");
                    return getBytesFromFile(classes[i]);
                }
            }
        }
        return null;
    }

}
