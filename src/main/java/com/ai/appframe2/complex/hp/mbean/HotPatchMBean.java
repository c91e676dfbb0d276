package com.ai.appframe2.complex.hp.mbean;

public interface HotPatchMBean {
	
	/**
	 * hotpatch
	 * @param jarBytes - 包含classes的jar的二进制流
	 * @param classes - 要进行hotpatch的classes
	 */
	public void hotPatch(byte[] jarBytes, String[] classes ) throws Exception;

	/**
	 * hotpatch
	 * @param path - 进行hotpatch的路径
	 * @param classes - 要进行hotpatch的classes
	 */
	public void hotPatch(String path, String[] classes ) throws Exception;
	
	/**
	 * 获得当前已进行hotpatch的class列表
	 * @return - 已进行hotpatch的class列表
	 */
	public String[] getCurrentHotPatchClasses() throws Exception;
}
