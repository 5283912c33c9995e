// Stand-in for the YouMe engine's loader: checks that the engine library is there instead of loading it.
package com.youme.voiceengine.mgr;

import android.content.Context;

import java.io.File;

public class YouMeManager {
    /** Throws as loading a missing library does; true once the library file is found. */
    public static boolean Init(Context context, String soPath) {
        if (!new File(soPath).isFile()) {
            throw new UnsatisfiedLinkError("dlopen failed: library \"" + soPath + "\" not found");
        }
        return true;
    }
}
