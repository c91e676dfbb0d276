/*
 * A management bean that patches classes in its own JVM by calling HotPatchAttach.main with the
 * process id, a patch path and the class names. The byte-array variant first writes the jar to a
 * per-server file under the hot-patch temp directory and uses that file as the path. The path
 * variant passes the caller's path through unchanged. Both record the class names in a static map,
 * and getCurrentHotPatchClasses reads them back.
 */
package com.ai.appframe2.complex.hp.mbean;

import com.ai.appframe2.complex.hp.HotPatchAttach;
import com.ai.appframe2.complex.hp.util.HotPatchUtil;
import com.ai.appframe2.complex.util.RuntimeServerUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HotPatch  implements HotPatchMBean {
	
    private static transient Log log = LogFactory.getLog(HotPatch.class);
    
    /**
     * Used as a set of class names, with "" as each value. Static, so all instances share it.
     */
    private static Map CURRENT_HOT_PATCH_CLASSES = new ConcurrentHashMap();
	
	private static String HOTPATCH_PATCHES_PATH = null;
	
	static{
		HOTPATCH_PATCHES_PATH = HotPatchUtil.getHotPatchTmpDir()+"/patches";
	}
	
	@Override
	public void hotPatch(byte[] jarBytes,String[] classes) throws Exception {
		if (!HotPatchUtil.isJDK6()){
			throw new Exception("JDK版本至少为jdk6");
		}
		if ((jarBytes==null)||(jarBytes.length==0)){
			throw new Exception("hotpatch对应的jarBytes为空");
		}
		if ((classes==null)||(classes.length==0)){
			throw new Exception("hotpatch对应的class为空");
		}
		
		// 生成patch包
		File f = new File(HOTPATCH_PATCHES_PATH);
		if (!f.exists()){
			HotPatchUtil.forceMkdir(f);
		}
		// The file is named after the server, so each byte-array patch overwrites the jar from the
		// previous one.
		String fileName = HOTPATCH_PATCHES_PATH+"/"+RuntimeServerUtil.getServerName()+".jar";
		
		BufferedOutputStream bo = new BufferedOutputStream(	new FileOutputStream(fileName));
		bo.write(jarBytes);
		bo.flush();
		bo.close();
		
		// 使用patch包进行hotpatch
		List list = new ArrayList();
		// The argument order is process id, then patch path, then one entry per class name.
		list.add(HotPatchUtil.getPID());
		list.add(fileName);
		for (int i = 0;i<classes.length;i++){
			list.add(classes[i]);
		}
		log.error("使用jarBytes进行hotpatch,参数:"+StringUtils.join(list.iterator()," "));
		HotPatchAttach.main((String[]) list.toArray(new String[0]));
		
		// 记录已进行hotpatch的类
		for (int i = 0;i<classes.length;i++){
			// Names are recorded only after HotPatchAttach.main returns without throwing; a name
			// patched twice keeps a single entry.
			CURRENT_HOT_PATCH_CLASSES.put(classes[i], "");
		}
		log.error("hotpatch成功");
	}

	@Override
	public void hotPatch(String path, String[] classes) throws Exception {
		if (!HotPatchUtil.isJDK6()){
			throw new Exception("JDK版本至少为jdk6");
		}
		if (StringUtils.isBlank(path)){
			throw new Exception("hotpatch对应的路径为空");
		}
		if ((classes==null)||(classes.length==0)){
			throw new Exception("hotpatch对应的class为空");
		}
		
		// 直接使用该路径进行hotpatch
		List list = new ArrayList();
		list.add(HotPatchUtil.getPID());
		list.add(path);
		for (int i = 0;i<classes.length;i++){
			list.add(classes[i]);
		}
		log.error("直接使用路径上的patch进行hotpatch,参数:"+StringUtils.join(list.iterator()," "));
		HotPatchAttach.main((String[]) list.toArray(new String[0]));
		
		// 记录已进行hotpatch的类
		for (int i = 0;i<classes.length;i++){
			CURRENT_HOT_PATCH_CLASSES.put(classes[i], "");
		}
		log.error("hotpatch成功");		
	}
	
	@Override
	public String[] getCurrentHotPatchClasses() throws Exception {
		// The names come back in no defined order.
		return (String[]) CURRENT_HOT_PATCH_CLASSES.keySet().toArray(new String[0]);
	}
}
