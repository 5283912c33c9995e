// Stand-in for the host SDK's plug-in contract; the host that loads plug-ins is not part of this project.
package com.hpplay.support;

import com.hpplay.support.option.ActionParameter;
import com.hpplay.support.option.OptionParameter;

public interface ISupport {
    void setCallback(ICallback callback);

    Object setOption(OptionParameter parameter);

    Object getOption(OptionParameter parameter);

    Object performAction(ActionParameter parameter);
}
