// Stand-in for the host SDK's action message: an action code and its values.
package com.hpplay.support.option;

public class ActionParameter {
    public int action;
    public Object[] values;
}
