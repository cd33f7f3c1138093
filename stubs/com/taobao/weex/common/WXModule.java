// Stand-in for the app runtime's WXModule: the base of a module, whose instance the runtime sets.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {

    public WXSDKInstance mWXSDKInstance;

    /** Called by the runtime when the page that holds this module is destroyed. */
    public void onActivityDestroy() {
    }
}
