// Stand-in for the app runtime's WXModule: the base of a module, whose instance the runtime sets.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {

    public WXSDKInstance mWXSDKInstance;
}
