/*
 * Runs one whole session against YoumeImpl under Robolectric and prints what the host receives. It
 * marks the network as WIFI and creates the engine library file, then initialises with action
 * 10000 and logs in with 10002. A RemoteUser joins the same room and sends one video frame and one
 * audio frame, and a key frame request and custom data go back to it. Finally the remote leaves
 * and action 10001 ends the session. Each step drains the main Looper, because the engine posts
 * its events there rather than calling back at once.
 */
package com.hpplay.sdk.sink.mirror.youme;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.hpplay.support.ICallback;
import com.hpplay.support.callback.CallbackParameter;
import com.hpplay.support.callback.QueryParameter;
import com.hpplay.support.option.ActionParameter;
import com.youme.voiceengine.RemoteUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/**
 * Example host: does the host's part and no more, printing each callback on one line. Run it with
 * mvn -B test -Dtest=ExampleHost [-Droom=...] [-Duser=...]; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * This value is returned for query code 100; every other query gets null.
     */
    private static final int PORT = 52266;

    private final YoumeImpl mYoume = new YoumeImpl();

    /**
     * Idling after each action runs the events that action posted, so each printed callback
     * follows the step that caused it.
     */
    private void perform(int action, Object... values) {
        ActionParameter parameter = new ActionParameter();
        parameter.action = action;
        parameter.values = values;
        mYoume.performAction(parameter);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        String room = System.getProperty("room", "example-room");
        String user = System.getProperty("user", "example-tv");
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the active network's type name to WIFI through reflection, the same setup
        // YoumeImplTest uses before every case.
        ReflectionHelpers.setField(cm.getActiveNetworkInfo(), "mTypeName", "WIFI");
        // Init needs a file named libyoume_voice_engine.so in the folder passed with action 10000;
        // YoumeImplTest expects callback 30000 with 101 when it is absent.
        File engineFolder = Files.createTempDirectory("youme-engine").toFile();
        File engineLibrary = new File(engineFolder, "libyoume_voice_engine.so");
        engineLibrary.createNewFile();
        engineFolder.deleteOnExit();
        engineLibrary.deleteOnExit();

        mYoume.setCallback(new ICallback() {
            @Override
            public void onCallback(CallbackParameter parameter) {
                StringBuilder line = new StringBuilder("callback ").append(parameter.callback);
                String[] names = {" session=", " bytes=", " pts=", " format="};
                // Values past the fourth are not printed. Byte arrays print as their length, so a
                // 5-byte frame shows as bytes=5.
                for (int i = 0; i < parameter.values.length && i < names.length; i++) {
                    Object value = parameter.values[i];
                    // Every value of callback 30000 is printed as error=, in place of the
                    // positional names.
                    if (parameter.callback == 30000) {
                        line.append(" error=").append(value);
                    } else {
                        line.append(names[i]).append(value instanceof byte[] ? ((byte[]) value).length : value);
                    }
                }
                System.out.println(line);
            }

            @Override
            public Object onQuery(QueryParameter parameter) {
                return parameter.query == 100 ? PORT : null;
            }
        });

        perform(10000, context, engineFolder.getPath());
        System.out.println("host: login to room " + room + " as " + user);
        perform(10002, room, null, user);
        RemoteUser phone = new RemoteUser("example-phone");
        phone.join(room);
        shadowOf(Looper.getMainLooper()).idle();
        // The timestamp of 33 reaches the host as pts=33000, the same scaling YoumeImplTest
        // expects.
        phone.sendVideo(new byte[]{0, 0, 0, 1, 0x65}, 33, 0);
        phone.sendAudio(new byte[]{1, 2, 3, 4});
        // sendVideo and sendAudio only post their callbacks, so nothing prints until this idle.
        shadowOf(Looper.getMainLooper()).idle();
        perform(YoumeConstant.ACTION_REQUEST_KEY_FRAME);
        perform(YoumeConstant.ACTION_INPUT_CUSTOM_DATA, new byte[]{'h', 'i'});
        // Key frame requests and custom data reach the remote during the action itself, so these
        // counts are already final here.
        System.out.println("remote received " + phone.mKeyFrameRequests + " key frame request(s) and "
                + phone.mCustomData.size() + " custom data message(s)");
        phone.leave();
        shadowOf(Looper.getMainLooper()).idle();
        perform(10001);
    }
}
