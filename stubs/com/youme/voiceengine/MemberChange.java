// Stand-in for the YouMe engine's member change item: who joined or left a room.
package com.youme.voiceengine;

public class MemberChange {
    public String userID;
    public boolean isJoin;

    MemberChange(String userID, boolean isJoin) {
        this.userID = userID;
        this.isJoin = isJoin;
    }
}
