/*
 * Connects a real-time audio/video engine to a host ICallback and forwards what it receives as
 * numbered CallbackParameter events. initSDK starts the engine and registers an event listener.
 * The init-ok event, or a later loginRoom, joins a channel in single mode. On the join-ok event a
 * session string is created, start events are sent, and the frame listeners copy each pre-decode
 * video frame and each remote PCM buffer to the host, tagged with that session. mRoomId, mUserID,
 * mSession and mJoinStatus decide whether a login is deferred, repeated or ignored, and
 * stopRenderInside resets them.
 */
package com.hpplay.sdk.sink.mirror.youme;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.hpplay.common.log.LeLog;
import com.hpplay.support.ICallback;
import com.hpplay.support.callback.CallbackParameter;
import com.hpplay.support.callback.QueryParameter;
import com.youme.voiceengine.MemberChange;
import com.youme.voiceengine.NativeEngine;
import com.youme.voiceengine.YouMeCallBackInterface;
import com.youme.voiceengine.YouMeCallBackInterfacePcm;
import com.youme.voiceengine.YouMeVideoPreDecodeCallbackInterface;
import com.youme.voiceengine.api;
import com.youme.voiceengine.mgr.YouMeManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Single-threadedness is not enforced: engine listeners and host calls share the plain fields, and
 * only the flags and counters touched by frame callbacks are volatile.
 */
public class YoumePlayer {
    public static final String TAG = "YoumePlayer";
    public static final int YOUME_MIRROR_PLAYER = 0;
    public static final int YOUME_MEETING_PLAYER = 1;
    public static final int VERSION = 1;

    /**
     * Receives every event this class produces; while it is null, events are logged and dropped.
     */
    public ICallback mCallback;
    /**
     * Read only by initSDK: 101 selects the develop key pair, 100 the test pair, and any other
     * value the default pair.
     */
    private int mYimAppIDType = 0;

    private static final String APPKEY = "YOUR_APPKEY";
    private static final String APPSECRET = "YOUR_APPSECRET";
    private static final String DEVELOP_APPKEY = "YOUR_DEVELOP_APPKEY";
    private static final String DEVELOP_APPSECRET = "YOUR_DEVELOP_APPSECRET";
    private static final String TEST_APPKEY = "YOUR_TEST_APPKEY";
    private static final String TEST_APPSECRET = "YOUR_TEST_APPSECRET";
    private static final int YOUME_APPID_TYPE_DEVELOP = 101;
    private static final int YOUME_APPID_TYPE_TEST = 100;
    /**
     * Passed both to NativeEngine.setServerMode and as the server argument of api.init.
     */
    private static final int RTC_XX_SERVER = 0;
    /**
     * Set only by the engine's init-ok and init-failed events; while false, loginRoom stores its
     * arguments but does not join.
     */
    private boolean isSDKInitSuccess = false;
    private String mRoomId;
    private String mUserID;
    /**
     * Stays null until join-ok creates it, unless setSession sets it; stopRenderInside sends stop
     * events only when it is non-null.
     */
    private String mSession;
    private String localIp = "";

    /**
     * Join lifecycle: loginRoom sets JOINING, the join events set JOIN_OK or JOIN_ERROR, and
     * stopRenderInside returns it to IDLE.
     */
    private final int JOIN_STATUS_IDLE = 0;
    private final int JOIN_STATUS_JOINING = 1;
    private final int JOIN_STATUS_JOIN_OK = 2;
    private final int JOIN_STATUS_JOIN_ERROR = 3;
    private int mJoinStatus = JOIN_STATUS_IDLE;

    /**
     * User IDs currently in the channel as reported by onMemberChange; cleared on each login and
     * on stop.
     */
    private Set<String> mMemberSet = new HashSet<>();
    /**
     * When true, join-ok creates the session but withholds the start events.
     */
    private volatile boolean mIsWaitingCloudMirror = false;
    /**
     * When true, remote PCM audio is dropped; loginRoom and stopRenderInside reset it to false.
     */
    private volatile boolean mIsUsedLocalNet = false;
    /**
     * Null forwards video from every user; otherwise only frames from this user ID are forwarded.
     */
    private volatile String mPullUserID;

    /**
     * These counters only throttle frame logging to one line per 50 frames.
     */
    private volatile int mVideoFrameCount = 0;
    private volatile int mAudioFrameCount = 0;

    private static final int FRAME_H264 = 0;
    private static final int FRAME_VP8 = 1;
    private static final int FRAME_YUV420 = 2;

    public String getIP(Context context) {
        boolean wifi = false;
        boolean Ethernet = false;
        boolean mobile = false;
        String ip = "";
        try {
            ConnectivityManager conManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active; then no type flag is
            // set and the fallback result is used.
            NetworkInfo network = conManager.getActiveNetworkInfo();
            if (network != null && network.isConnected()) {
                String typeString = network.getTypeName();
                if (typeString.equalsIgnoreCase("Ethernet")) {
                    Ethernet = true;
                } else if (typeString.equalsIgnoreCase("WIFI")) {
                    wifi = true;
                } else if (typeString.equalsIgnoreCase("MOBILE")) {
                    mobile = true;
                }
            }

            Enumeration<NetworkInterface> nilist = NetworkInterface.getNetworkInterfaces();
            if (nilist != null) {
                while (nilist.hasMoreElements()) {
                    NetworkInterface ni = nilist.nextElement();
                    Enumeration<InetAddress> ialist = ni.getInetAddresses();
                    while (ialist.hasMoreElements()) {
                        InetAddress address = ialist.nextElement();
                        // Loopback and IPv6 addresses fail this test, so the inner loop moves on
                        // to the interface's next address.
                        if (!address.isLoopbackAddress() && (address instanceof Inet4Address)) {
                            ip = address.getHostAddress();
                            LeLog.i(TAG, "getIPAddress: " + ip);
                            if (Ethernet) {
                                if (ni.getDisplayName().equals("eth0")) {
                                    return ip;
                                }
                            } else if (wifi) {
                                if (ni.getDisplayName().equals("wlan0")) {
                                    return ip;
                                }
                            } else if (mobile) {
                                return ip;
                            }
                            // only the first IPv4 address of each interface is considered
                            break;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            LeLog.i(TAG, "SocketException");
        }

        // Reached when the preferred interface was not found.
        return ip;
    }

    /**
     * With isUpdate false the items are a full list that replaces the set, and isJoin is ignored.
     * With true they are a delta: joins add and leaves remove. Adding an ID already present or
     * removing one that is absent leaves the set unchanged.
     */
    private void updateMemberSet(MemberChange[] items, boolean isUpdate) {
        if (!isUpdate) {
            mMemberSet.clear();
            for (MemberChange item : items) {
                LeLog.i(TAG, "onMemberChange for :" + item.isJoin + " / " + item.userID);
                mMemberSet.add(item.userID);
            }
        } else {
            for (MemberChange item : items) {
                LeLog.i(TAG, "onMemberChange for :" + item.isJoin + " / " + item.userID);
                if (item.isJoin) {
                    mMemberSet.add(item.userID);
                } else {
                    mMemberSet.remove(item.userID);
                }
            }
        }
        LeLog.i(TAG, "updateMemberSet done :" + mMemberSet.size());
    }

    /**
     * Clears the init flag and mRoomId, so a login stored earlier is forgotten. Engine success is
     * reported later by event 0, not by the return codes. Failures map to errors: a thrown Error
     * gives 101, Init returning false gives 100, and a non-zero api.init code gives 102.
     */
    void initSDK(Context context, String path) {
        LeLog.w(TAG, "initSDK");

        isSDKInitSuccess = false;

        mRoomId = null;
        boolean result = false;
        try {
            result = YouMeManager.Init(context, path);
        } catch (Error E) {
            LeLog.w(TAG, E);
            notifyError(101);
            return;
        }
        if (!result) {
            notifyError(100);
            return;
        }
        NativeEngine.setServerMode(RTC_XX_SERVER);

        api.setLogLevel(40, 40);
        // The listener is registered before api.init so the init-ok or init-failed event can reach
        // mCallBackInterface.
        api.SetCallback(mCallBackInterface);

        api.unInit();

        LeLog.i(TAG, "initSDK,mYimAppIDType " + mYimAppIDType);
        int code = 0;
        if (mYimAppIDType == YOUME_APPID_TYPE_DEVELOP) {
            code = api.init(DEVELOP_APPKEY, DEVELOP_APPSECRET, RTC_XX_SERVER, "");
        } else if (mYimAppIDType == YOUME_APPID_TYPE_TEST) {
            code = api.init(TEST_APPKEY, TEST_APPSECRET, RTC_XX_SERVER, "");
        } else {
            code = api.init(APPKEY, APPSECRET, RTC_XX_SERVER, "");
        }

        LeLog.i(TAG, "initSDK code:" + code);
        // A non-zero code is reported but does not return, so the local IP is still read.
        if (code != 0) {
            notifyError(102);
        }

        localIp = getIP(context);
        LeLog.i(TAG, "initSDK ip:" + localIp);
    }

    /**
     * Sent on every init-ok event, with an empty values array.
     */
    private void notifyServerStart() {
        if (mCallback != null) {
            LeLog.i(TAG, "notifyServerStart ");
            mCallback.onCallback(createCallback(30007, new Object[0]));
        } else {
            LeLog.i(TAG, "notifyServerStart ignore ");
        }

    }

    /**
     * Adds a log line and delegates to onError, which checks for a null callback again.
     */
    private void notifyError(int error) {
        if (mCallback != null) {
            LeLog.i(TAG, "notifyError " + error);
            onError(error);
        } else {
            LeLog.i(TAG, "notifyError ignore " + error);
        }
    }

    void setYoumeCallback(ICallback callback) {
        mCallback = callback;
    }

    /**
     * Does nothing without a session or a room, so a second call, or a call before any login, does
     * not leave channels or send stop callbacks twice. A login whose join has not yet succeeded is
     * left and forgotten, without stop callbacks.
     */
    public void stopRenderInside() {
        if (mSession == null && TextUtils.isEmpty(mRoomId)) {
            LeLog.w(TAG, "stopRenderInside ignore, value is invalid,mRoomId " + mRoomId);
            return;
        }
        mMemberSet.clear();
        LeLog.i(TAG, "stopRenderInside,mRoomId " + mRoomId);
        api.leaveChannelAll();
        // Both frame listeners are unregistered before the state is cleared, so frames stop
        // reaching the copied-buffer path for the old session.
        api.setVideoPreDecodeCallbackEnable(null, false);
        api.setPcmCallbackEnable(null, 1, false, 44100, 12);
        // The audio stop event is sent before the video stop event, and neither is sent when only
        // a room, and no session, exists.
        if (mSession != null) {
            onAudioStop(mSession);
            onVideoStop(mSession);
        }
        // These resets let the next loginRoom to the same room perform a full join instead of
        // replaying start events.
        mSession = null;
        mRoomId = null;
        mJoinStatus = JOIN_STATUS_IDLE;
        mIsWaitingCloudMirror = false;
        mIsUsedLocalNet = false;
        mPullUserID = null;
    }

    /**
     * Stops the current room, then uninitializes the engine. Every Throwable from either step is
     * caught and logged, so failures here are not rethrown.
     */
    public void release() {
        try {
            stopRenderInside();
            LeLog.i(TAG, "release,uninit youme sdk");

            try {
                api.unInit();
            } catch (Exception e) {
                LeLog.w(TAG, e);
            } catch (Error e) {
                LeLog.w(TAG, e);
            } catch (Throwable e) {
                LeLog.w(TAG, e);
            }
        } catch (Exception e) {
            LeLog.w(TAG, e);
        } catch (Error e) {
            LeLog.w(TAG, e);
        } catch (Throwable e) {
            LeLog.w(TAG, e);
        }
    }

    /**
     * Takes effect only at the next initSDK, which is where the key pair is chosen.
     */
    public void setYoumeAppIDType(int appIdType) {
        LeLog.i(TAG, "setYoumeAppIDType " + appIdType);
        mYimAppIDType = appIdType;
    }

    /**
     * A non-null session lets stopRenderInside proceed and send stop events even when no room is
     * set.
     */
    public void setSession(String session) {
        LeLog.i(TAG, "setSession " + session);
        mSession = session;
    }

    /**
     * Sends event 30000 whose only value is the error code.
     */
    public void onError(int error) {
        if (mCallback != null) {
            CallbackParameter parameter = createCallback(30000, error);
            mCallback.onCallback(parameter);
        } else {
            LeLog.w(TAG, "onError ignore " + error);
        }
    }

    private void onVideoStart(String session) {
        if (mCallback != null) {
            LeLog.i(TAG, "onVideoStart");
            CallbackParameter parameter = createCallback(30001, session);
            mCallback.onCallback(parameter);
        } else {
            LeLog.w(TAG, "onVideoStart ignore");
        }

    }

    private void onAudioStart(String session) {
        if (mCallback != null) {
            LeLog.i(TAG, "onAudioStart");
            CallbackParameter parameter = createCallback(30002, session);
            mCallback.onCallback(parameter);
        } else {
            LeLog.w(TAG, "onAudioStart ignore");
        }
    }

    /**
     * Sends event 30003 with values session, data, pts and flag. Example for the counter: frames 1
     * to 49 log nothing, frame 50 logs and resets it to 0.
     */
    private void onReceiveVideoFrame(String session, byte[] data, long pts, int flag) {
        if (mCallback != null) {
            CallbackParameter parameter = createCallback(30003, session, data, pts, flag);
            mCallback.onCallback(parameter);
            mVideoFrameCount++;
            if (mVideoFrameCount % 50 == 0) {
                mVideoFrameCount = 0;
                LeLog.i(TAG, "onReceiveVideoFrame");
            }
        } else {
            LeLog.w(TAG, "onReceiveVideoFrame ignore");
        }

    }

    /**
     * Sends event 30004 with the session and the PCM bytes, throttling its log line like the video
     * path.
     */
    private void onReceiveAudioFrame(String session, byte[] data) {
        if (mCallback != null) {
            CallbackParameter parameter = createCallback(30004, session, data);
            mCallback.onCallback(parameter);
            mAudioFrameCount++;
            if (mAudioFrameCount % 50 == 0) {
                mAudioFrameCount = 0;
                LeLog.i(TAG, "onReceiveAudioFrame ----");
            }
        } else {
            LeLog.w(TAG, "onReceiveAudioFrame ignore");
        }
    }

    private void onVideoStop(String session) {
        if (mCallback != null) {
            CallbackParameter parameter = createCallback(30005, session);
            mCallback.onCallback(parameter);
        } else {
            LeLog.w(TAG, "onVideoStop ignore");
        }
    }

    private void onAudioStop(String session) {
        if (mCallback != null) {
            CallbackParameter parameter = createCallback(30006, session);
            mCallback.onCallback(parameter);
        } else {
            LeLog.w(TAG, "onAudioStop ignore");
        }
    }

    /**
     * The varargs become the values array as given. For example, new Object[0] yields an empty
     * array rather than a one-element array.
     */
    CallbackParameter createCallback(int callback, Object... values) {
        CallbackParameter cp = new CallbackParameter();
        cp.callback = callback;
        cp.values = values;
        return cp;
    }

    /**
     * Each frame is copied into a new array sized by data.length, not dataSizeInByte. It is tagged
     * with whatever mSession holds at delivery. The timestamp is multiplied by 1000, so 40 becomes
     * 40000, and the format is passed as the flag.
     */
    private YouMeVideoPreDecodeCallbackInterface mVideoFrameCallback = new YouMeVideoPreDecodeCallbackInterface() {
        @Override
        public void onVideoPreDecode(String userID, byte[] data, int dataSizeInByte, long timestamp, int format) {
            if (TextUtils.isEmpty(userID)) {
                LeLog.w(TAG, "onVideoPreDecode,userID is invalid");
                return;
            }
            // Once the host pulls a user, only that user's frames are handed on.
            if (mPullUserID != null && !mPullUserID.equals(userID)) {
                return;
            }

            byte[] buffer = new byte[data.length];
            System.arraycopy(data, 0, buffer, 0, buffer.length);
            onReceiveVideoFrame(mSession, buffer, timestamp * 1000, format);
        }
    };

    /**
     * Only remote PCM is forwarded, copied like the video frames; the record and mix hooks do
     * nothing.
     */
    private YouMeCallBackInterfacePcm mAudioFrameCallback = new YouMeCallBackInterfacePcm() {
        @Override
        public void onPcmDataRemote(int len, int sampleRate, int channel, byte[] data) {
            if (mIsUsedLocalNet) {
                return;
            }
            byte[] buffer = new byte[data.length];
            System.arraycopy(data, 0, buffer, 0, buffer.length);
            onReceiveAudioFrame(mSession, buffer);
        }

        @Override
        public void onPcmDataRecord(int len, int sampleRate, int channel, byte[] data) {

        }

        @Override
        public void onPcmDataMix(int len, int sampleRate, int channel, byte[] data) {

        }
    };

    /**
     * Handles five event types: init ok, init failed, join ok, join failed and reconnected. Other
     * events are only logged.
     */
    private YouMeCallBackInterface mCallBackInterface = new YouMeCallBackInterface() {

        @Override
        public void onEvent(int eventType, int error, String channel, Object param) {
            LeLog.i(TAG, "onEvent event:" + YoumeFormat.getEvent(eventType) + ", error:" + YoumeFormat.getError(error) + ", room:" + channel +",param:" + param);

            switch (eventType) {

                case 0: { // init ok
                    isSDKInitSuccess = true;
                    notifyServerStart();
                    // Joins the room and user that a login stored before init-ok, only when no join
                    // is in progress or done, so a repeated init-ok event cannot start a second join.
                    if (!TextUtils.isEmpty(mRoomId) && (mJoinStatus != JOIN_STATUS_JOINING) && (mJoinStatus != JOIN_STATUS_JOIN_OK)) {
                        LeLog.i(TAG, "INIT_OK,login room");
                        loginRoom(mRoomId, mUserID, mIsWaitingCloudMirror);
                    }
                    break;
                }
                case 1: { // init failed
                    isSDKInitSuccess = false;
                    notifyError(103);
                    break;
                }
                case 2: { // join ok
                    // A join that was stopped, or already reported, before this event is not
                    // started.
                    if (mJoinStatus != JOIN_STATUS_JOINING) {
                        break;
                    }
                    mJoinStatus = JOIN_STATUS_JOIN_OK;
                    api.setSpeakerMute(false);
                    // The session is "yim-" followed by the current millisecond clock, so each
                    // successful join gets a new value.
                    mSession = "yim-" + System.currentTimeMillis();
                    // When start events are withheld here, a later loginRoom to the same room sees
                    // the session and replays them.
                    if (!mIsWaitingCloudMirror) {
                        onVideoStart(mSession);
                        onAudioStart(mSession);
                    }
                    break;
                }
                case 3: { // join failed
                    // mRoomId is kept, so a later init-ok event, which accepts JOIN_ERROR, or a
                    // loginRoom to the same room tries the join again.
                    mJoinStatus = JOIN_STATUS_JOIN_ERROR;
                    notifyError(201);
                    break;
                }
                case 11: { // reconnected
                    // A reconnect that ends with an error code tears everything down through
                    // stopRenderInside.
                    if (error != 0) {
                        LeLog.i(TAG, "YOUME_EVENT_RECONNECTED fail, stop");
                        stopRenderInside();
                    }
                    break;
                }

                default:
                    break;
            }
        }

        @Override
        public void onRequestRestAPI(int requestID, int iErrorCode, String query, String result) {

        }

        @Override
        public void onMemberChange(String channel, MemberChange[] items, boolean isUpdate) {
            LeLog.i(TAG, "onMemberChange");
            if (items == null || items.length < 1) {
                LeLog.w(TAG, "onMemberChange,value is invalid");
                return;
            }
            updateMemberSet(items, isUpdate);
            if (mMemberSet.size() <= 1 && !items[0].isJoin) {
                stopRenderInside();
            }
        }

        @Override
        public void onBroadcast(int event, String room, String msg1, String msg2, String msg3) {

        }

        @Override
        public void onAVStatistic(int avstatistic, String userid, int statice) {

        }

        @Override
        public void onAVStatisticNew(int eventID, String userID, int param, String info) {

        }

        @Override
        public void onTranslateTextComplete(int errorcode, int requestID, String text, int sourceLangCode, int destLangCode) {

        }
    };


    /**
     * Empty room or user IDs are rejected before any state changes. The arguments are stored
     * before the init check, so the init-ok event can join later with the same room, user and
     * cloud flag.
     */
    void loginRoom(String roomId, String userID, boolean cloudProtocol) {
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(userID)) {
            LeLog.w(TAG, "loginRoom,value is invalid");
            return;
        }

        mMemberSet.clear();
        mIsUsedLocalNet = false;
        // Same room with a join in progress is ignored; same room with a live session means the
        // join already succeeded, so the start callbacks are replayed instead of joining again. The
        // member set and local-net flag have already been reset above.
        if (TextUtils.equals(roomId, mRoomId) && (!TextUtils.isEmpty(mSession) || mJoinStatus == JOIN_STATUS_JOINING)) {
            if (mJoinStatus == JOIN_STATUS_JOINING) {
                LeLog.w(TAG, "loginRoom ignore, is do login now");
            } else {
                LeLog.w(TAG, "loginRoom ignore, same roomID");
                onVideoStart(mSession);
                onAudioStart(mSession);
            }
            return;
        }
        mRoomId = roomId;
        mUserID = userID;
        LeLog.i(TAG, "loginRoom:" + mRoomId + "/" + mUserID + "/" + this);
        mIsWaitingCloudMirror = cloudProtocol;
        if (!isSDKInitSuccess) {
            LeLog.i(TAG, "loginRoom,isSDKInitSuccess false");
            return;
        }

        // TCP mode is enabled only for one manufacturer/model pair and disabled for all others.
        if ("mtk".equalsIgnoreCase(Build.MANUFACTURER) && "mt5861".equalsIgnoreCase(Build.MODEL)) {
            api.setTCPMode(true);
        } else {
            api.setTCPMode(false);
        }

        api.setAutoSendStatus(true);
        api.setSpeakerMute(true);
        api.setReleaseMicWhenMute(true);
        // The frame listeners are registered before the join, so the first frames after join-ok
        // already reach the copy-and-forward path.
        api.setVideoPreDecodeCallbackEnable(mVideoFrameCallback, false);
        api.setPcmCallbackEnable(mAudioFrameCallback, 1, false, 44100, 2);
        api.setVBR(true);
        QueryParameter queryParameter = new QueryParameter();
        // Query 100 goes to the host callback and its answer is only logged. This call does not
        // check for null, so a callback must be set before a login reaches this point.
        queryParameter.query = 100;
        int error = api.setRouteChangeFlag(true);

        LeLog.i(TAG, "loginRoom port: " + mCallback.onQuery(queryParameter) + " error: " + error);
        // 60 * 1000 = 60000 is passed as the maximum reconnect time.
        api.setMaxReconnectTime(60 * 1000);
        // The status is set before the join call because the join-ok event is ignored unless the
        // status is JOINING.
        mJoinStatus = JOIN_STATUS_JOINING;
        // login singleMode
        api.joinChannelSingleMode(userID, roomId, 3, true);
    }

    /**
     * Passing null restores forwarding from all users. loginRoom does not clear this value;
     * stopRenderInside does.
     */
    void pullUsersVideo(String userID) {
        LeLog.i(TAG, "pullUsersVideo " + userID);
        mPullUserID = userID;
    }

    /**
     * loginRoom resets this flag to false, so it must be set after each login to take effect.
     */
    void setMultiChannelNet(boolean isLocalNet) {
        mIsUsedLocalNet = isLocalNet;
    }

    public void requireKeyFrame(){
        LeLog.i(TAG, "requireKeyFrame");
        api.requireKeyFrame();
    }

    public String getRoomID(){
        return mRoomId;
    }

    /**
     * The buffer's full length and the current millisecond clock are passed as size and timestamp;
     * a null buffer throws NullPointerException on buffer.length.
     */
    public void inputCustomData(byte[] buffer){
        api.inputCustomData(buffer,buffer.length,System.currentTimeMillis());
    }
}
