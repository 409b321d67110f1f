package com.fenrovo.intelligentcabinet;

/**
 * Holds the path of the file that MainActivity sends for the "发送文件3" command; null until a file
 * has been chosen, in which case MainActivity shows "Uri为空,请重新选择".
 */
public class BlankFragment3 {
    public static String path;
}
