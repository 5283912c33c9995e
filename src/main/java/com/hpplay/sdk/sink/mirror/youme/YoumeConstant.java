/*
 * Integer codes that YoumeImpl matches in performAction, setOption and getOption, so they must
 * stay distinct from the literal codes handled in those same switches.
 */
package com.hpplay.sdk.sink.mirror.youme;

public class YoumeConstant {
    public final static int ACTION_PULL_USER_STREAM = 30001;
    public final static int ACTION_INPUT_CUSTOM_DATA = 30002;
    public final static int ACTION_REQUEST_KEY_FRAME = 30003;
    public final static int CALL_BACK_MEMBER_CHANGE = 40001;
    public final static int CALL_BACK_MIC_STATUS = 40002;
    public final static int CALL_BACK_PLAY_USER = 40003;
    public final static int OPTION_GET_YOUME_MEETING = 50001;
    public final static int OPTION_SET_MULTI_CHANNEL_NET = 60001;
}
