package com.fenrovo.intelligentcabinet.myData;

import java.util.ArrayList;

public class GlobalData {
	public static ArrayList<String> list = new ArrayList<String>();
	/** 服务器地址: the system property "cabinet.server" (e.g. http://127.0.0.1:8091) replaces both defaults */
	public static final String SERVER = System.getProperty("cabinet.server", "http://203.0.113.10:8091");
	public static final String SERVER2 = System.getProperty("cabinet.server", "http://203.0.113.1:8091");

	/**
	 * 添加数据
	 */
	public static void addBlutoothId(String id){
		// Duplicates and null are appended as given; adds are unsynchronized.
		list.add(id);
	}

}
