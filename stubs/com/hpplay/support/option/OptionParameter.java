// Stand-in for the host SDK's option message: an option code and its values.
package com.hpplay.support.option;

public class OptionParameter {
    public int option;
    public Object[] values;
}
