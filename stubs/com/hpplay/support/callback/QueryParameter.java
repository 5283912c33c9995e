// Stand-in for the host SDK's query message: the code of what the plug-in asks the host.
package com.hpplay.support.callback;

public class QueryParameter {
    public int query;
}
