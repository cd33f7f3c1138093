// Stand-in for the app runtime's JSCallback: a JavaScript function handed to a module method.
// The runtime implements it; invoke answers once, invokeAndKeepAlive leaves the function usable.
package com.taobao.weex.bridge;

public interface JSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
