/*
 * A Java agent that swaps the bytecode of classes already loaded in a running JVM for versions
 * read from a jar file or a class directory. agentmain hands off to main, which takes the first
 * space-separated token as the patch path and every later token as a class name. It finds each
 * class loader that loaded SEARCH_CLASS and resolves every named class in each of those loaders.
 * It then registers a HotPatchTransformer, retransforms each class in turn, checks the
 * transformer's failed flag after each one, and finally unregisters the transformer.
 */
package com.ai.appframe2.complex.hp;

import com.ai.appframe2.complex.hp.util.HotPatchUtil;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HotPatchAgent {

    /**
     * Class whose defining loaders decide where the patch targets are looked up; the static block
     * replaces it with the trimmed system property value unless that value is blank.
     */
    private static String SEARCH_CLASS = "com.ai.appframe2.complex.xml.XMLHelper";

    static {
        String tmp = System.getProperty("appframe.hotpatch.searchClass");
        if (!HotPatchUtil.isBlank(tmp)) {
            SEARCH_CLASS = tmp.trim();
        }
    }

    /**
     * agent入口
     */
    public static void agentmain(String agentArgs, Instrumentation inst) throws ClassNotFoundException,
            UnmodifiableClassException, InterruptedException, Exception {
        main(agentArgs, inst);
    }

    /**
     * Being synchronized, this method runs one agent call at a time, so two calls never have
     * transformers registered by it at once.
     */
    private synchronized static void main(String agentArgs, Instrumentation inst) throws Exception {
        HotPatchUtil.logError("开始进行hotpatch操作,agentArgs参数:" + agentArgs);
        String[] args = HotPatchUtil.split(agentArgs, " ");
        if ((args == null) || (args.length < 2)) {
            throw new Exception("必须传人绝对路径和类名");
        }

        // 获得加载SEARCH_CLASS的ClassLoaders
        List loaderes = new ArrayList();
        // Every loaded class is scanned, so several loaders can be collected when more than one
        // loader defined a class with this name.
        Class[] appClasses = inst.getAllLoadedClasses();
        for (int i = 0; i < appClasses.length; i++) {
            if (appClasses[i].getName().equals(SEARCH_CLASS)) {
                loaderes.add(appClasses[i].getClassLoader());
            }
        }
        if (loaderes.isEmpty()) {
            throw new Exception("无法获得类:" + SEARCH_CLASS + "对应的ClassLoader");
        }
        Iterator iter = loaderes.iterator();
        while (iter.hasNext()) {
            ClassLoader item = (ClassLoader) iter.next();
            HotPatchUtil.logError("类:" + SEARCH_CLASS + "对应的ClassLoader:"+item.getClass().getName()+"@"+item.hashCode()+","+item);
        }
        
        // 判断路径的合法性
        File f = new File(args[0]);
        // Both a file and a directory pass this check; HotPatchTransformer decides later whether a
        // file is an acceptable jar.
        if (!f.isFile() && !f.isDirectory()) {
            throw new Exception("路径:" + args[0] + "无法找到");
        }

        // 循环取得要进行patch的类
        List classes = new ArrayList();
        for (int i = 1; i < args.length; i++) {
            if (!HotPatchUtil.isBlank(args[i])) {
                Iterator iter1 = loaderes.iterator();
                while (iter1.hasNext()) {
                    ClassLoader item = (ClassLoader) iter1.next();
                    Class clazz = null;
                    try {
                        // Passing false loads the class without running its static initializer. A
                        // loader that lacks the class is logged and skipped, so one name can give
                        // one Class per loader, and each of them is patched.
                        clazz = Class.forName(args[i].trim(), false, item);
                    } catch (ClassNotFoundException ex) {
                        HotPatchUtil.logError("对应的ClassLoader:" + item.getClass().getName() + "@" + item.hashCode()+","+item + ",类名:"
                                + args[i] + "对应的类无法找到", ex);
                    }
                    if (clazz!=null){
                        classes.add(clazz);
                    }
                }
            } else {
                HotPatchUtil.logError("类名:" + args[i] + "为空");
            }
        }
        if (!classes.isEmpty()) {
            HotPatchUtil.logError("需要进行"+classes.size()+"个类的hotpatch");
            // 进行hotpatch的操作
            HotPatchTransformer objHotPatchTransformer = null;
            try {
                objHotPatchTransformer = new HotPatchTransformer(args[0],(Class[])classes.toArray(new Class[0]));
                // The true flag makes the transformer retransform-capable, which
                // retransformClasses needs before it will call transform.
                inst.addTransformer(objHotPatchTransformer, true);
                Iterator iter1 = classes.iterator();
                while (iter1.hasNext()) {
                    Class item = (Class) iter1.next();
                    // transform runs during this call, so the failed flag can be read right after
                    // it. The first failure throws and stops the loop, but classes already
                    // retransformed stay patched.
                    inst.retransformClasses(item);
                    if (objHotPatchTransformer.isFailed()) {
                        throw new Exception("类名:" + item.getName() + "没有读取到class文件,hotpatch失败");
                    }
                    HotPatchUtil.logError("对应的ClassLoader:" + item.getClassLoader().getClass().getName() + "@" + item.getClassLoader().hashCode()+","+item.getClassLoader() + ",类名:" + item.getName()
                            + "完成hotpatch");
                }
                HotPatchUtil.logError("hotpatch结束");
            } finally {
                if (objHotPatchTransformer != null) {
                    // Removing the transformer in finally keeps it from supplying patch bytes to
                    // later loads or retransforms, on success and on failure.
                    inst.removeTransformer(objHotPatchTransformer);
                }
            }
        } else {
            HotPatchUtil.logError("没有类需要进行hotpatch");
        }
    }
}
