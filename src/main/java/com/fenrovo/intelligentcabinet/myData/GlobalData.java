package com.fenrovo.intelligentcabinet.myData;

import java.util.ArrayList;

public class GlobalData {
	public static ArrayList<String> list = new ArrayList<String>();

	/**
	 * 添加数据
	 */
	public static void addBlutoothId(String id){
		// Duplicates and null are appended as given; adds are unsynchronized.
		list.add(id);
	}

}
