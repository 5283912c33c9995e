// Stand-in for a user on the far side of a YouMe room, for tests and the example to play the sending
// device: it joins and leaves the in-process room of api, sends frames into it and keeps what it
// received.
package com.youme.voiceengine;

import java.util.ArrayList;
import java.util.List;

public class RemoteUser {
    private static final List<RemoteUser> sUsers = new ArrayList<>();

    final String mUserID;
    private String mRoom;
    public int mKeyFrameRequests;
    public final List<byte[]> mCustomData = new ArrayList<>();

    public RemoteUser(String userID) {
        mUserID = userID;
    }

    static List<RemoteUser> inRoom(String room) {
        List<RemoteUser> users = new ArrayList<>();
        for (RemoteUser user : sUsers) {
            if (room != null && room.equals(user.mRoom)) {
                users.add(user);
            }
        }
        return users;
    }

    public void join(String room) {
        leave();
        mRoom = room;
        sUsers.add(this);
        if (isWithLocalUser()) {
            api.postMemberChange(room, true, new MemberChange(mUserID, true));
        }
    }

    public void leave() {
        if (isWithLocalUser()) {
            api.postMemberChange(mRoom, true, new MemberChange(mUserID, false));
        }
        sUsers.remove(this);
        mRoom = null;
    }

    public void sendVideo(byte[] frame, long timestamp, int format) {
        YouMeVideoPreDecodeCallbackInterface callback = api.sVideoCallback;
        if (isWithLocalUser() && callback != null) {
            api.post(() -> callback.onVideoPreDecode(mUserID, frame, frame.length, timestamp, format));
        }
    }

    public void sendAudio(byte[] pcm) {
        YouMeCallBackInterfacePcm callback = api.sPcmCallback;
        if (isWithLocalUser() && callback != null && (api.sPcmFlag & api.PCM_FLAG_REMOTE) != 0) {
            int sampleRate = api.sPcmSampleRate;
            int channels = api.sPcmChannels;
            api.post(() -> callback.onPcmDataRemote(pcm.length, sampleRate, channels, pcm));
        }
    }

    /** Reports the end of a reconnect with the given error, as the engine does after a lost link. */
    public static void reconnect(int error) {
        api.postEvent(api.EVENT_RECONNECTED, error, api.sRoom, null);
    }

    private boolean isWithLocalUser() {
        return mRoom != null && mRoom.equals(api.sRoom);
    }
}
