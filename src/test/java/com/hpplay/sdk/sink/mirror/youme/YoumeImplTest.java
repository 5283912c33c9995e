/*
 * Checks YoumeImpl against the host contract. Each case sends action and option codes, drains the
 * main Looper and compares the callback codes and values the host received. RemoteUser objects
 * join the same room to send frames and to collect requests. Most cases call init() and login()
 * first. received() turns each callback into a string such as "30003 <session> bytes 33000 1" and
 * clears the list, so each assert sees only what followed the previous one. tearDown makes every
 * remote leave, since remotes sit in a static list shared across cases.
 */
package com.hpplay.sdk.sink.mirror.youme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.hpplay.support.ICallback;
import com.hpplay.support.callback.CallbackParameter;
import com.hpplay.support.callback.QueryParameter;
import com.hpplay.support.option.ActionParameter;
import com.hpplay.support.option.OptionParameter;
import com.youme.voiceengine.RemoteUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Drives YoumeImpl as the host does, with RemoteUser playing the sending device. */
@RunWith(RobolectricTestRunner.class)
public class YoumeImplTest {
    private static final String ROOM = "room1";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Filled by the host callback and emptied by init(), login() and received(). Any read by index
     * has to happen before one of those clears it.
     */
    private final List<CallbackParameter> mCallbacks = new ArrayList<>();
    /**
     * Holds every remote made through remote(), so tearDown can make each one leave.
     */
    private final List<RemoteUser> mRemoteUsers = new ArrayList<>();
    private Context mContext;
    private YoumeImpl mYoume;

    @Before
    public void setUp() throws IOException {
        mContext = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        ReflectionHelpers.setField(cm.getActiveNetworkInfo(), "mTypeName", "WIFI");
        mYoume = new YoumeImpl();
        mYoume.setCallback(new ICallback() {
            @Override
            public void onCallback(CallbackParameter parameter) {
                mCallbacks.add(parameter);
            }

            @Override
            public Object onQuery(QueryParameter parameter) {
                // Every query from the plug-in is answered with 0.
                return 0;
            }
        });
    }

    @After
    public void tearDown() {
        for (RemoteUser user : mRemoteUsers) {
            user.leave();
        }
    }

    /**
     * Unlike ExampleHost.perform, this helper does not idle. A case can therefore queue several
     * actions before any posted event runs.
     */
    private void action(int action, Object... values) {
        ActionParameter parameter = new ActionParameter();
        parameter.action = action;
        parameter.values = values;
        mYoume.performAction(parameter);
    }

    private void option(int option, Object... values) {
        OptionParameter parameter = new OptionParameter();
        parameter.option = option;
        parameter.values = values;
        mYoume.setOption(parameter);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Init on a folder that holds the engine library, until init-ok. */
    private void init() throws IOException {
        // createNewFile returns false rather than failing when the file exists, so init() still
        // works if the file is already there.
        new File(mFolder.getRoot(), "libyoume_voice_engine.so").createNewFile();
        action(10000, mContext, mFolder.getRoot().getPath());
        idle();
        // Drops the init callback (30007), so the next assert starts from an empty list.
        mCallbacks.clear();
    }

    /** Login until join-ok; returns the session of the video start, or null if none came. */
    private String login(String room) {
        action(10002, room, null, "tv");
        idle();
        String session = null;
        // Keeps the last 30001 seen and returns null when none arrived, for example when logging
        // in again to the same room.
        for (CallbackParameter parameter : mCallbacks) {
            if (parameter.callback == 30001) {
                session = (String) parameter.values[0];
            }
        }
        mCallbacks.clear();
        return session;
    }

    private RemoteUser remote(String userID, String room) {
        RemoteUser user = new RemoteUser(userID);
        mRemoteUsers.add(user);
        // join posts a member change only when its room equals the room the engine joined. Remotes
        // should therefore be created after login() if the host is to see them.
        user.join(room);
        idle();
        return user;
    }

    /** Each callback as its code followed by the values that are not frame bytes. */
    private List<String> received() {
        List<String> lines = new ArrayList<>();
        for (CallbackParameter parameter : mCallbacks) {
            StringBuilder line = new StringBuilder().append(parameter.callback);
            for (Object value : parameter.values) {
                // Frames become the word bytes, so lines compare by position and not by content;
                // content is checked with assertArrayEquals.
                line.append(' ').append(value instanceof byte[] ? "bytes" : value);
            }
            lines.add(line.toString());
        }
        mCallbacks.clear();
        return lines;
    }

    @Test
    public void initThenLoginStartsOneSession() throws IOException {
        mFolder.newFile("libyoume_voice_engine.so");
        action(10000, mContext, mFolder.getRoot().getPath());
        idle();
        assertEquals(Arrays.asList("30007"), received());
        action(10002, ROOM, null, "tv");
        idle();
        // The session is generated, so it is read here before received() clears the list, and the
        // expected lines are built from it.
        String session = (String) mCallbacks.get(0).values[0];
        assertTrue(session.startsWith("yim-"));
        assertEquals(Arrays.asList("30001 " + session, "30002 " + session), received());
    }

    @Test
    public void initWithoutEngineLibraryReports101() {
        action(10000, mContext, mFolder.getRoot().getPath());
        idle();
        // No library file was created, so init yields only 30000 carrying 101.
        assertEquals(Arrays.asList("30000 101"), received());
    }

    @Test
    public void loginBeforeInitOkJoinsOnceInitOk() throws IOException {
        mFolder.newFile("libyoume_voice_engine.so");
        action(10000, mContext, mFolder.getRoot().getPath());
        // The login is queued before idle() delivers init-ok. The expected order shows the join
        // waits for 30007.
        action(10002, ROOM, null, "tv");
        idle();
        // Index 1, because the 30007 of init comes first.
        String session = (String) mCallbacks.get(1).values[0];
        assertEquals(Arrays.asList("30007", "30001 " + session, "30002 " + session), received());
    }

    @Test
    public void secondInitReleasesFirstPlayer() throws IOException {
        init();
        String session = login(ROOM);
        // A second init while logged in first gives the stop pair 30006 and 30005 for the old
        // session, then a new 30007.
        action(10000, mContext, mFolder.getRoot().getPath());
        idle();
        assertEquals(Arrays.asList("30006 " + session, "30005 " + session, "30007"), received());
    }

    @Test
    public void appIdTypeSetBeforeInitPicksKeys() throws IOException {
        // The option has to come before init() to appear in the init log as app ID type 101.
        option(20001, 101);
        init();
        assertTrue(ShadowLog.getLogsForTag(YoumePlayer.TAG).stream()
                .anyMatch(log -> log.msg.equals("initSDK,mYimAppIDType 101")));
    }

    @Test
    public void loginToAnotherRoomLogsOutOfTheOldOne() throws IOException {
        init();
        String first = login(ROOM);
        action(10002, "room2", null, "tv");
        idle();
        // Index 2 skips the two stop callbacks of the first room.
        String second = (String) mCallbacks.get(2).values[0];
        assertEquals(Arrays.asList("30006 " + first, "30005 " + first, "30001 " + second, "30002 " + second),
                received());
        // Logging in to an empty room name gives no callback at all.
        action(10002, "", null, "tv");
        idle();
        assertEquals(0, received().size());
    }

    @Test
    public void cloudMirrorHoldsStartsUntilSecondLogin() throws IOException {
        init();
        // The sixth value true holds back the start callbacks. The second identical login delivers
        // them during performAction itself, which is why no idle() comes before the read.
        action(10002, ROOM, null, "tv", null, true);
        idle();
        assertEquals(0, received().size());
        action(10002, ROOM, null, "tv", null, true);
        String session = (String) mCallbacks.get(0).values[0];
        assertEquals(Arrays.asList("30001 " + session, "30002 " + session), received());
    }

    @Test
    public void videoFrameReachesHostAsOwnCopy() throws IOException {
        init();
        String session = login(ROOM);
        byte[] frame = {1, 2, 3};
        // Timestamp 33 arrives as 33000 and format 1 is passed through unchanged.
        remote("phone", ROOM).sendVideo(frame, 33, 1);
        idle();
        CallbackParameter video = mCallbacks.get(0);
        // The host must get a different array with the same bytes.
        assertNotSame(frame, video.values[1]);
        assertArrayEquals(frame, (byte[]) video.values[1]);
        assertEquals(Arrays.asList("30003 " + session + " bytes 33000 1"), received());
    }

    @Test
    public void pulledUserIsTheOnlyOneRendered() throws IOException {
        init();
        String session = login(ROOM);
        RemoteUser first = remote("first", ROOM);
        RemoteUser second = remote("second", ROOM);
        // After pulling "second", frames from "first" are dropped. second's timestamp of 2 arrives
        // as 2000.
        action(YoumeConstant.ACTION_PULL_USER_STREAM, "second");
        first.sendVideo(new byte[]{1}, 1, 0);
        second.sendVideo(new byte[]{2}, 2, 0);
        idle();
        assertArrayEquals(new byte[]{2}, (byte[]) mCallbacks.get(0).values[1]);
        assertEquals(Arrays.asList("30003 " + session + " bytes 2000 0"), received());

        // The pull ends with the session: after logout and login every user is rendered again.
        action(10003);
        session = login(ROOM);
        first.sendVideo(new byte[]{1}, 1, 0);
        idle();
        assertEquals(Arrays.asList("30003 " + session + " bytes 1000 0"), received());
    }

    @Test
    public void audioIsDroppedOnMultiChannelNetUntilNextLogin() throws IOException {
        init();
        String session = login(ROOM);
        RemoteUser phone = remote("phone", ROOM);
        byte[] pcm = {5, 6};
        // The first audio frame must reach the host as a copy, tagged with the session.
        phone.sendAudio(pcm);
        idle();
        assertNotSame(pcm, mCallbacks.get(0).values[1]);
        assertArrayEquals(pcm, (byte[]) mCallbacks.get(0).values[1]);
        assertEquals(Arrays.asList("30004 " + session + " bytes"), received());

        // Once the multi-channel option is set, remote audio gives no callback.
        option(YoumeConstant.OPTION_SET_MULTI_CHANNEL_NET, true);
        phone.sendAudio(pcm);
        idle();
        assertEquals(0, received().size());

        // Logging in again to the same room restores audio, and the frames still carry the first
        // session.
        login(ROOM);
        phone.sendAudio(pcm);
        idle();
        assertEquals(Arrays.asList("30004 " + session + " bytes"), received());
    }

    @Test
    public void lastRemoteLeavingStopsRendering() throws IOException {
        init();
        String session = login(ROOM);
        RemoteUser phone = remote("phone", ROOM);
        // A remote joining gives no callback; only the last remote leaving gives the stop pair.
        assertEquals(0, received().size());
        phone.leave();
        idle();
        assertEquals(Arrays.asList("30006 " + session, "30005 " + session), received());
    }

    @Test
    public void failedReconnectStopsRendering() throws IOException {
        init();
        String session = login(ROOM);
        // A reconnect with error 0 keeps the session. A reconnect with -105 stops it, and the log
        // shows the names YoumeFormat gives 11 and -105.
        RemoteUser.reconnect(0);
        idle();
        assertEquals(0, received().size());
        RemoteUser.reconnect(-105);
        idle();
        assertEquals(Arrays.asList("30006 " + session, "30005 " + session), received());
        assertTrue(ShadowLog.getLogsForTag(YoumePlayer.TAG).stream().anyMatch(log -> log.msg.startsWith(
                "onEvent event:YOUME_EVENT_RECONNECTED, error:YOUME_ERROR_NETWORK_ERROR")));
    }

    @Test
    public void logoutStopsOnceAndKeepsPlayer() throws IOException {
        init();
        // Both 10003 and 10005 are sent twice in a row, and each pair must yield exactly one stop.
        // The final login must still start a session, so the player survives both.
        for (int code : new int[]{10003, 10005}) {
            String session = login(ROOM);
            action(code);
            action(code);
            idle();
            assertEquals(Arrays.asList("30006 " + session, "30005 " + session), received());
        }
        assertTrue(login(ROOM).startsWith("yim-"));
    }

    @Test
    public void releaseStopsAndIgnoresLaterCalls() throws IOException {
        init();
        String session = login(ROOM);
        RemoteUser phone = remote("phone", ROOM);
        // The stop pair is read with no idle(), so release delivers it during the action.
        action(10001);
        assertEquals(Arrays.asList("30006 " + session, "30005 " + session), received());
        // After release, a login and custom data give no callback, and the remote receives
        // nothing.
        action(10002, ROOM, null, "tv");
        action(YoumeConstant.ACTION_INPUT_CUSTOM_DATA, new byte[]{1});
        idle();
        assertEquals(0, received().size());
        assertEquals(0, phone.mCustomData.size());
    }

    @Test
    public void customDataAndKeyFrameRequestReachTheSender() throws IOException {
        init();
        login(ROOM);
        RemoteUser phone = remote("phone", ROOM);
        // Nothing is idled here, so both the custom data and the key frame request reach the
        // remote synchronously.
        action(YoumeConstant.ACTION_INPUT_CUSTOM_DATA, new byte[]{7, 8});
        action(YoumeConstant.ACTION_REQUEST_KEY_FRAME);
        assertArrayEquals(new byte[]{7, 8}, phone.mCustomData.get(0));
        assertEquals(1, phone.mKeyFrameRequests);
    }

    @Test
    public void hostSessionIsCarriedByFramesAndStops() throws IOException {
        init();
        login(ROOM);
        RemoteUser phone = remote("phone", ROOM);
        // Option 20002 replaces the generated session in every later callback, including the stop
        // pair.
        option(20002, "host-session");
        phone.sendVideo(new byte[]{1}, 1, 0);
        idle();
        action(10003);
        assertEquals(Arrays.asList("30003 host-session bytes 1000 0", "30006 host-session", "30005 host-session"),
                received());
    }

    @Test
    public void meetingStateIsFalse() {
        OptionParameter parameter = new OptionParameter();
        parameter.option = YoumeConstant.OPTION_GET_YOUME_MEETING;
        // Called with no values, the option must come back as Boolean false, not null.
        assertEquals(false, mYoume.getOption(parameter));
    }
}
