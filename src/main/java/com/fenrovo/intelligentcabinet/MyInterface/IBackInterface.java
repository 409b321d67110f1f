/*
 * Callback through which a BlankFragment10 instance is handed to an implementer.
 */
package com.fenrovo.intelligentcabinet.MyInterface;

import com.fenrovo.intelligentcabinet.BlankFragment10;

public interface IBackInterface {
    void setSelectedFragment(BlankFragment10 selectedFragment);
}
