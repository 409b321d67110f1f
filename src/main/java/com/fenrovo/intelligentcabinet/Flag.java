package com.fenrovo.intelligentcabinet;

/**
 * Sticky EventBus event from Main7Activity ("重新连接" row) to MainActivity.getMessage, which copies
 * flag2 into its flag field and flag3 into its flag2 field.
 */
public class Flag {

    private boolean flag2;
    private boolean flag3;

    public Flag(boolean flag2, boolean flag3) {
        this.flag2 = flag2;
        this.flag3 = flag3;
    }

    public boolean isFlag2() {
        return flag2;
    }

    public boolean isFlag3() {
        return flag3;
    }
}
