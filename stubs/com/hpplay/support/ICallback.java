// Stand-in for the host SDK's callback contract; the host implements it and hands it to the plug-in.
package com.hpplay.support;

import com.hpplay.support.callback.CallbackParameter;
import com.hpplay.support.callback.QueryParameter;

public interface ICallback {
    void onCallback(CallbackParameter parameter);

    Object onQuery(QueryParameter parameter);
}
