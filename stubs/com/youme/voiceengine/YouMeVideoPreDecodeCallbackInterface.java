// Stand-in for the YouMe engine's undecoded video callback (a native SDK that no registry serves).
package com.youme.voiceengine;

public interface YouMeVideoPreDecodeCallbackInterface {
    void onVideoPreDecode(String userID, byte[] data, int dataSizeInByte, long timestamp, int format);
}
