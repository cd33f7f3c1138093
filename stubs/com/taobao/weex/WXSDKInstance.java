// Stand-in for the app runtime's WXSDKInstance (no registry serves the runtime): the page instance
// that the runtime sets on each module, with only the member that the module uses.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {

    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
