/*
 * Stand-in for the com.github.lzyzsd.jsbridge library, which no registry here serves: written
 * from this app's callers. A handler receives the data string of one page message.
 */
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handle(String data);
}
