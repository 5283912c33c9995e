/*
 * Turns the engine's integer codes into readable names. Events are looked up by index into a name
 * array. Errors are found by a linear search over a code array kept parallel to a name array, and
 * 0 is handled on its own as success.
 */
package com.hpplay.sdk.sink.mirror.youme;

/**
 * Names the engine's event and error codes for log lines; a code it doesn't know reads as its
 * number.
 */
public class YoumeFormat {
    private static final String[] EVENTS = {"INIT_OK", "INIT_FAILED", "JOIN_OK", "JOIN_FAILED",
            "LEAVED_ONE", "LEAVED_ALL", "PAUSED", "RESUMED", "SPEAK_SUCCESS", "SPEAK_FAILED",
            "RECONNECTING", "RECONNECTED", "REC_PERMISSION_STATUS", "BGM_STOPPED", "BGM_FAILED",
            "MEMBER_CHANGE", "OTHERS_MIC_ON", "OTHERS_MIC_OFF", "OTHERS_SPEAKER_ON",
            "OTHERS_SPEAKER_OFF", "OTHERS_VOICE_ON", "OTHERS_VOICE_OFF"};

    /**
     * ERROR_CODES[i] is named by ERRORS[i], and both arrays hold 29 entries. A new code must get
     * its name at the same position, or every later name shifts onto the wrong code.
     */
    private static final int[] ERROR_CODES = {-1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12, -13,
            -100, -101, -102, -103, -104, -105, -106, -107, -108, -109,
            -201, -202, -203, -204, -205, -1000};
    private static final String[] ERRORS = {"API_NOT_SUPPORTED", "INVALID_PARAM", "ALREADY_INIT",
            "NOT_INIT", "CHANNEL_EXIST", "CHANNEL_NOT_EXIST", "WRONG_STATE",
            "NOT_ALLOWED_MOBILE_NETWROK", "WRONG_CHANNEL_MODE", "TOO_MANY_CHANNELS", "TOKEN_ERROR",
            "NOT_IN_CHANNEL", "BE_KICK",
            "MEMORY_OUT", "START_FAILED", "STOP_FAILED", "ILLEGAL_SDK", "SERVER_INVALID",
            "NETWORK_ERROR", "SERVER_INTER_ERROR", "QUERY_RESTAPI_FAIL", "USER_ABORT",
            "SEND_MESSAGE_FAIL",
            "REC_INIT_FAILED", "REC_NO_PERMISSION", "REC_NO_DATA", "REC_OTHERS",
            "REC_PERMISSION_UNDEFINED", "UNKNOWN"};

    public static String getEvent(int event) {
        // The event code is the array index itself, so 11 gives YOUME_EVENT_RECONNECTED. Negative
        // codes and any code from 22 up fall through to the bare number.
        if (event >= 0 && event < EVENTS.length) {
            return "YOUME_EVENT_" + EVENTS[event];
        }
        return String.valueOf(event);
    }

    public static String getError(int error) {
        // 0 has no entry in ERROR_CODES, so without this case it would print as "0".
        if (error == 0) {
            return "YOUME_SUCCESS";
        }
        // -105 sits at index 18 and gives YOUME_ERROR_NETWORK_ERROR. An unlisted code such as -150
        // comes back as "-150".
        for (int i = 0; i < ERROR_CODES.length; i++) {
            if (ERROR_CODES[i] == error) {
                return "YOUME_ERROR_" + ERRORS[i];
            }
        }
        return String.valueOf(error);
    }
}
