// Stand-in for the YouMe engine's native settings; the server mode changes nothing here.
package com.youme.voiceengine;

public class NativeEngine {
    public static void setServerMode(int mode) {
    }
}
