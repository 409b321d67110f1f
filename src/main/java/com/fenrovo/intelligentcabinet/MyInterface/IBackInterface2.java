/*
 * Callback through which a BlankFragment9 instance is handed to an implementer.
 */
package com.fenrovo.intelligentcabinet.MyInterface;

import com.fenrovo.intelligentcabinet.BlankFragment9;

public interface IBackInterface2 {
    void setFragment(BlankFragment9 selectedFragment);
}
