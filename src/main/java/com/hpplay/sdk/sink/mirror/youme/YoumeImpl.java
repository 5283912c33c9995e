/*
 * Maps the generic ISupport calls (performAction, setOption, getOption) onto one YoumePlayer,
 * picking the operation by integer code and reading arguments by position from the values array.
 * The player is created by action 10000 (init) and dropped by action 10001 (release), and almost
 * every other operation is logged and ignored while no player exists. The callback and the appid
 * type are stored in fields even before a player exists, and init applies them to each new player.
 * Callers are expected to init before login, pulls, data input or key-frame requests.
 */
package com.hpplay.sdk.sink.mirror.youme;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.common.log.LeLog;
import com.hpplay.support.ICallback;
import com.hpplay.support.ISupport;
import com.hpplay.support.option.ActionParameter;
import com.hpplay.support.option.OptionParameter;

import java.io.File;

public class YoumeImpl implements ISupport {
    private static final String TAG = "YoumeImpl";
    /**
     * Kept so a player created later by init still gets the callback.
     */
    private ICallback mCallback;
    /**
     * Null before init and after release; each delegating method checks it first.
     */
    private YoumePlayer mYoumePlayer;
    /**
     * Remembered across player instances so init can reapply it.
     */
    private int youmeAppidType = 0;

    @Override
    public void setCallback(ICallback iPluginCallback) {
        mCallback = iPluginCallback;
        if (mYoumePlayer != null) {
            mYoumePlayer.setYoumeCallback(mCallback);
        }
    }

    @Override
    public Object setOption(OptionParameter parameter) {
        int option = parameter.option;
        Object[] values = parameter.values;
        switch (option) {
            case 20001:
                // Only a single Integer is accepted; anything else is dropped without a log.
                if (values != null && values.length == 1 && values[0] instanceof Integer) {
                    setYoumeAppidType((Integer) values[0]);
                }
                break;
            case 20002:
                if (mYoumePlayer == null) {
                    LeLog.i(TAG, "setSession ignore");
                    break;
                }
                // The session is taken through toString, so the value's type is not checked.
                mYoumePlayer.setSession(values[0].toString());
                break;
            case YoumeConstant.OPTION_SET_MULTI_CHANNEL_NET:
                // Needs a live player and a Boolean first value; extra values are ignored.
                if (mYoumePlayer != null && values != null && values.length != 0 && (values[0] instanceof Boolean)) {
                    mYoumePlayer.setMultiChannelNet((Boolean) values[0]);
                } else {
                    LeLog.w(TAG, "set multi channel net,value is invalid");
                }
                break;
            default:
                break;
        }
        // setOption returns null for every code.
        return null;
    }

    @Override
    public Object getOption(OptionParameter parameter) {
        int option = parameter.option;
        Object obj = null;
        switch (option) {
            case YoumeConstant.OPTION_GET_YOUME_MEETING:
                // Always answers false; any other code returns null.
                obj = false;
                break;
            default:
                break;
        }
        return obj;
    }

    @Override
    public Object performAction(ActionParameter parameter) {
        int action = parameter.action;
        Object[] values = parameter.values;
        switch (action) {
            case 10000:
                // values[0] is the Context and values[1] the directory holding the voice engine
                // library.
                init((Context) values[0], (String) values[1]);
                break;
            case 10002:
                if (values != null) {
                    try {
                        // Room is values[0] and user is values[2]; the render-inside flag comes
                        // from values[4] only when exactly five values are passed, otherwise
                        // false. A failed cast is caught and logged.
                        if (values.length != 5)
                            login((String) values[0], (String) values[2], false);
                        else
                            login((String) values[0], (String) values[2], (Boolean) values[4]);
                    } catch (Exception e) {
                        LeLog.w(TAG, e);
                    }
                }
                break;
            case 10001:
                release();
                break;
            case 10003:
            // Both codes end the current room in the same way.
            case 10005:
                logout();
                break;
            case YoumeConstant.ACTION_INPUT_CUSTOM_DATA:
                inputCustomData((byte[]) values[0]);
                break;
            case YoumeConstant.ACTION_REQUEST_KEY_FRAME:
                requireKeyFrame();
                break;
            case YoumeConstant.ACTION_PULL_USER_STREAM:
                pullUsersVideo((String) values[0]);
                break;

        }
        // Unknown actions fall through the switch, and every action returns null.
        return null;
    }

    private void init(Context context, String youMESDKPath) {
        // Re-initialising releases the old player so that only one instance exists.
        if (mYoumePlayer != null) {
            //如果已经包含实例,则先销毁原实例
            release();
        }
        mYoumePlayer = new YoumePlayer();
        LeLog.i(TAG, "init, mYimAppIDType " + youmeAppidType);
        // Applies an appid type stored while no player existed.
        setYoumeAppidType(youmeAppidType);
        mYoumePlayer.setYoumeCallback(mCallback);
        // Example: "/sdk" becomes "/sdk/libyoume_voice_engine.so".
        if (!youMESDKPath.endsWith("/")) {
            youMESDKPath += "/";
        }
        final String soPath = youMESDKPath + "libyoume_voice_engine.so";
        File file = new File(soPath);
        // Existence is only logged; initSDK runs even if the file is absent.
        LeLog.i(TAG, "init " + soPath + "  " + file.exists());
        mYoumePlayer.initSDK(context,soPath);
    }

    private void login(String conferenceID, String userID, boolean renderInSide) {
        // Null or empty room or user IDs are ignored.
        if (mYoumePlayer == null || TextUtils.isEmpty(conferenceID) || TextUtils.isEmpty(userID)) {
            LeLog.i(TAG, "login ignore");
            return;
        }
        LeLog.i(TAG, "login,roomID:" + conferenceID + " isWaitingCloudMirror:" + renderInSide);

        // An empty current room means nothing to leave; the comparison ignores case, so "Room1"
        // and "room1" count as the same room and no logout happens.
        if (!TextUtils.isEmpty(mYoumePlayer.getRoomID()) && !conferenceID.equalsIgnoreCase(mYoumePlayer.getRoomID())) {
            //如果在不同会议间切换需要登出现有会议后才能重新登录
            logout();
        }
        mYoumePlayer.loginRoom(conferenceID, userID, renderInSide);
    }

    private void pullUsersVideo(String userID) {
        if (mYoumePlayer == null) {
            LeLog.i(TAG, "pullUsersVideo ignore");
            return;
        }
        mYoumePlayer.pullUsersVideo(userID);
    }

    private void inputCustomData(byte[] data) {
        if (mYoumePlayer == null || data == null) {
            LeLog.i(TAG, "inputCustomData ignore");
            return;
        }
        mYoumePlayer.inputCustomData(data);
    }

    private void requireKeyFrame() {
        if (mYoumePlayer == null) {
            LeLog.i(TAG, "requestKeyFrame ignore");
            return;
        }
        mYoumePlayer.requireKeyFrame();
    }

    private void logout() {
        if (mYoumePlayer == null) {
            LeLog.i(TAG, "logout ignore");
            return;
        }
        LeLog.i(TAG, "logout");
        // Only inside rendering is stopped; the player survives, so a later login reuses it.
        mYoumePlayer.stopRenderInside();
    }

    private void release() {
        if (mYoumePlayer == null) {
            LeLog.i(TAG, "release ignore");
            return;
        }
        mYoumePlayer.release();
        // Cleared so later calls are ignored until the next init.
        mYoumePlayer = null;
    }

    private void setYoumeAppidType(int youmeAppidType) {
        // Stored before the null check so the value survives until init.
        this.youmeAppidType = youmeAppidType;
        if (mYoumePlayer == null) {
            LeLog.i(TAG, "setYoumeAppIDType ignore");
            return;
        }
        mYoumePlayer.setYoumeAppIDType(this.youmeAppidType);
    }
}
