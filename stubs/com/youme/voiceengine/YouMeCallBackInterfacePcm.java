// Stand-in for the YouMe engine's PCM callback (a native SDK that no registry serves).
package com.youme.voiceengine;

public interface YouMeCallBackInterfacePcm {
    void onPcmDataRemote(int len, int sampleRate, int channel, byte[] data);

    void onPcmDataRecord(int len, int sampleRate, int channel, byte[] data);

    void onPcmDataMix(int len, int sampleRate, int channel, byte[] data);
}
