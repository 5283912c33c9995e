// Stand-in for the YouMe engine's event callback (a native SDK that no registry serves).
package com.youme.voiceengine;

public interface YouMeCallBackInterface {
    void onEvent(int eventType, int error, String channel, Object param);

    void onRequestRestAPI(int requestID, int iErrorCode, String query, String result);

    void onMemberChange(String channel, MemberChange[] items, boolean isUpdate);

    void onBroadcast(int event, String room, String msg1, String msg2, String msg3);

    void onAVStatistic(int avstatistic, String userid, int statice);

    void onAVStatisticNew(int eventID, String userID, int param, String info);

    void onTranslateTextComplete(int errorcode, int requestID, String text, int sourceLangCode, int destLangCode);
}
