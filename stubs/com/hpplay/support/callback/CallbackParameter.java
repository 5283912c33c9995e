// Stand-in for the host SDK's callback message: a callback code and its values.
package com.hpplay.support.callback;

public class CallbackParameter {
    public int callback;
    public Object[] values;
}
