// Stand-in for the YouMe engine's static API, a native SDK that talks to the vendor's cloud and that
// no registry serves: one in-process engine and room service. Events are posted to the main Looper,
// as the real engine reports them later from its own thread; RemoteUser plays the far side.
package com.youme.voiceengine;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class api {
    static final int EVENT_INIT_OK = 0;
    static final int EVENT_JOIN_OK = 2;
    static final int EVENT_LEAVED_ALL = 5;
    static final int EVENT_RECONNECTED = 11;
    static final int ERROR_ALREADY_INIT = -3;
    static final int ERROR_NOT_INIT = -4;
    static final int PCM_FLAG_REMOTE = 1;

    private static YouMeCallBackInterface sCallback;
    private static boolean sInitialised;
    static String sRoom;
    static YouMeVideoPreDecodeCallbackInterface sVideoCallback;
    static YouMeCallBackInterfacePcm sPcmCallback;
    static int sPcmFlag;
    static int sPcmSampleRate;
    static int sPcmChannels;

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void postEvent(int eventType, int error, String room, Object param) {
        post(() -> {
            if (sCallback != null) {
                sCallback.onEvent(eventType, error, room, param);
            }
        });
    }

    static void postMemberChange(String room, boolean isUpdate, MemberChange... items) {
        post(() -> {
            if (sCallback != null) {
                sCallback.onMemberChange(room, items, isUpdate);
            }
        });
    }

    public static void SetCallback(YouMeCallBackInterface callback) {
        sCallback = callback;
    }

    public static int init(String appKey, String appSecret, int serverRegion, String extServerRegionName) {
        if (sInitialised) {
            return ERROR_ALREADY_INIT;
        }
        sInitialised = true;
        postEvent(EVENT_INIT_OK, 0, "", null);
        return 0;
    }

    public static void unInit() {
        sRoom = null;
        sInitialised = false;
    }

    public static int joinChannelSingleMode(String userID, String roomID, int userRole, boolean autoRecv) {
        if (!sInitialised) {
            return ERROR_NOT_INIT;
        }
        sRoom = roomID;
        List<MemberChange> members = new ArrayList<>();
        members.add(new MemberChange(userID, true));
        for (RemoteUser user : RemoteUser.inRoom(roomID)) {
            members.add(new MemberChange(user.mUserID, true));
        }
        postEvent(EVENT_JOIN_OK, 0, roomID, userID);
        postMemberChange(roomID, false, members.toArray(new MemberChange[0]));
        return 0;
    }

    public static void leaveChannelAll() {
        String room = sRoom;
        sRoom = null;
        postEvent(EVENT_LEAVED_ALL, 0, room, null);
    }

    public static void setVideoPreDecodeCallbackEnable(YouMeVideoPreDecodeCallbackInterface callback, boolean needDecodeandRender) {
        sVideoCallback = callback;
    }

    public static void setPcmCallbackEnable(YouMeCallBackInterfacePcm callback, int flag, boolean outputToSpeaker, int sampleRate, int channels) {
        sPcmCallback = callback;
        sPcmFlag = flag;
        sPcmSampleRate = sampleRate;
        sPcmChannels = channels;
    }

    public static void requireKeyFrame() {
        for (RemoteUser user : RemoteUser.inRoom(sRoom)) {
            user.mKeyFrameRequests++;
        }
    }

    public static void inputCustomData(byte[] data, int len, long timestamp) {
        for (RemoteUser user : RemoteUser.inRoom(sRoom)) {
            user.mCustomData.add(Arrays.copyOf(data, len));
        }
    }

    public static int setRouteChangeFlag(boolean enable) {
        return 0;
    }

    public static void setLogLevel(int consoleLevel, int fileLevel) {
    }

    public static void setSpeakerMute(boolean mute) {
    }

    public static void setTCPMode(boolean useTCP) {
    }

    public static void setAutoSendStatus(boolean autoSend) {
    }

    public static void setReleaseMicWhenMute(boolean enabled) {
    }

    public static void setVBR(boolean useVBR) {
    }

    public static void setMaxReconnectTime(int timeout) {
    }
}
