/*
 * Drives the in-call screen, its dialpad and its slide pad against a real AppService whose engine
 * talks to a SwitchPeer, then checks the SIP and media traffic, the call state and the call-log
 * rows that result. Widget checks inflate the layout on their own. Call checks start the service
 * lazily through service(), open the screen through open() or incoming(), and poll with await()
 * because the engine answers on other threads. tearDown destroys the screen before the service and
 * reloads the server settings into ConfigStore, so one test's settings never reach the next.
 */
package com.welrarel.androiddialer;

import static android.os.Looper.getMainLooper;
import static android.view.View.MeasureSpec.*;
import static android.view.MotionEvent.obtain;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.*;
import android.widget.TextView;

import com.welrarel.handshake.ConfigStore;
import com.welrarel.services.AppService;
import com.welrarel.settings.*;
import com.welrarel.sip.CallSession;
import com.welrarel.testsupport.FakeContacts;
import com.welrarel.testsupport.SwitchPeer;
import com.welrarel.widgets.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until open() runs; tearDown destroys it only when it was set.
     */
    private ActivityController<CallDialog2> screen;
    private SwitchPeer peer;
    /**
     * Set once per test by service(), together with peer, so a non-null value also tells tearDown
     * that a peer exists and must be closed.
     */
    private ServiceController<AppService> service;

    @Before
    public void setUp() {
        FakeContacts.install();
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            screen.destroy();
        }
        if (service != null) {
            service.destroy();
            peer.close();
        }
        ShadowAudioRecord.clearSource();
        // Reloading the packaged server settings undoes the last_number override made by
        // callToLastNumberIsNotLogged.
        ConfigStore.getInstance().load(settings());
    }

    private AppService service() throws Exception {
        if (service == null) {
            // Each fake recording read sleeps 20 ms and reports a full buffer, so capture runs at
            // a steady pace without audio hardware.
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                    return len;
                }
            });
            peer = new SwitchPeer("");
            service = Robolectric.buildService(AppService.class).create();
            // Registering the service's binder with the shadow application means bindService calls
            // for AppService, such as the screen's, receive this instance's binder.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class),
                    service.get().onBind(null));
            // Blocks until the peer has captured a packet whose text, from its third character on,
            // starts with REGISTER, so every call test begins after registration was sent.
            await(() -> peer.packets.stream().anyMatch(f -> f.startsWith("REGISTER", 2)));
        }
        return service.get();
    }

    private Properties settings() throws Exception {
        Properties p = new Properties();
        try (InputStream in = app.getResources().openRawResource(R.raw.server_settings)) {
            p.load(in);
        }
        return p;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 5 s. Each pass first idles the main looper so UI work posted by engine
        // threads runs before the check, and the assertTrue fails the test once the deadline
        // passes.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private CallDialog2 open(Intent intent) throws Exception {
        // The service must exist before setup, so the screen's bind during creation finds the
        // registered binder.
        service();
        screen = Robolectric.buildActivity(CallDialog2.class, intent).setup();
        // Idling again lets work posted during setup run before the caller reads any views.
        shadowOf(getMainLooper()).idle();
        return screen.get();
    }

    private CallDialog2 incoming(String number) throws Exception {
        // Feeds a raw INVITE from the given number, offering payload 0 on port 4000, into the
        // engine as if it had been received. The engine then starts CallDialog2, and that intent
        // is taken from the shadow application and launched.
        engine().onSipData(("INVITE sip:me@h SIP/2.0\r\nFrom: <sip:" + number
                + "@h>;tag=f1\r\nTo: <sip:me@h>\r\nCall-ID: c1\r\nCSeq: 1 INVITE\r\n\r\n"
                + "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 4000 RTP/AVP 0\r\n").getBytes());
        return open(shadowOf(app).getNextStartedActivity());
    }

    private CallSession engine() throws Exception {
        return service().getEngine();
    }

    private static void drag(View pad, float toX) {
        // Actions 0, 2 and 1 are ACTION_DOWN, ACTION_MOVE and ACTION_UP. The gesture starts at x
        // 150, the middle of a 300-pixel-wide pad, and ends at toX on the same row, y 80.
        pad.dispatchTouchEvent(obtain(0, 0, 0, 150, 80, 0));
        pad.dispatchTouchEvent(obtain(0, 10, 2, toX, 80, 0));
        pad.dispatchTouchEvent(obtain(0, 20, 1, toX, 80, 0));
    }

    private <T extends View> T inflated(int id) {
        // Inflating with a null root gives a detached view tree, so widget checks need neither an
        // activity nor a service.
        return LayoutInflater.from(app).inflate(R.layout.call_dialog_layout2, null).findViewById(id);
    }

    private CallLogEntry logged(String number, int type) {
        // Reads only the first loaded entry, which is the newest, and checks its number and type.
        CallLogEntry entry = new CallLogStore(app).loadEntries().get(0);
        assertEquals(number, entry.getNumber());
        assertEquals(type, entry.getType());
        return entry;
    }

    @Test
    public void dialpadKeysReportIndexAndChar() {
        ViewGroup pad = inflated(R.id.dtmf_pad);
        StringBuilder keys = new StringBuilder();
        ((Dialpad) pad).setOnDialKeyListener((i, c) -> keys.append(i).append((char) c).append(' '));
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 3; col++) {
                ((ViewGroup) pad.getChildAt(row)).getChildAt(col).performClick();
            }
        }
        // Keys are numbered row by row, from index 0 for '1' to index 11 for '#'. So index 10
        // followed by '0' reads as 100.
        assertEquals("01 12 23 34 45 56 67 78 89 9* 100 11# ", keys.toString());
    }

    @Test
    public void padDragPastAThirdTriggersElseReleases() {
        WelrarelPadView pad = inflated(R.id.incomming_pad_view);
        StringBuilder seen = new StringBuilder();
        pad.setOnTriggerListener(new WelrarelPadView.OnTriggerListener() {
            public void onGrabbed(View v, int h) {}
            public void onReleased(View v, int h) {
                seen.append("released ");
            }
            public void onTrigger(View v, int target) {
                seen.append(target).append(' ');
            }
            public void onGrabbedStateChange(View v, int h) {}
            public void onFinishFinalAnimation() {}
        });
        // Measuring and laying out at 300 by 160 gives the pad the bounds that the drag
        // coordinates assume.
        pad.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(160, EXACTLY));
        pad.layout(0, 0, 300, 160);
        drag(pad, 290);
        drag(pad, 10);
        drag(pad, 200);
        // A drag right to 290 triggers target 0 and a drag left to 10 triggers target 2. The
        // shorter drag to 200 only reports a release, and the triggering drags add no release
        // entry.
        assertEquals("0 2 released ", seen.toString());
    }

    @Test
    public void outgoingCallStartsOnBindAndHangUpLogsIt() throws Exception {
        CallDialog2 call = open(new Intent(app, CallDialog2.class).putExtra("dial-number", "5551234"));
        // The engine is already busy after open(), so dialing starts from the dial-number extra
        // once the screen is bound, with no further click.
        assertTrue(engine().isBusy());
        call.findViewById(R.id.clearCallButton).performClick();
        assertFalse(engine().isBusy());
        // Finishing is polled because it may depend on later main-looper work.
        await(call::isFinishing);
        logged("5551234", CallLogEntry.TYPE_OUTGOING);
    }

    @Test
    public void answeredCallSendsDtmfAndNvcHangsUp() throws Exception {
        CallDialog2 call = incoming("5550001");
        View pad = call.findViewById(R.id.incomming_pad_view);
        assertEquals(View.VISIBLE, pad.getVisibility());
        // While the call rings, the slide pad is shown and the bottom controls are hidden.
        assertEquals(View.GONE, call.findViewById(R.id.bottom).getVisibility());
        call.findViewById(R.id.mute_btn).performClick();
        // Dragging right to 290 is the target-0 trigger from
        // padDragPastAThirdTriggersElseReleases, and here it answers the call.
        drag(pad, 290);
        assertEquals(View.GONE, pad.getVisibility());
        assertEquals(CallSession.CallState.STATE_CONNECTED, engine().getState());
        TextView status = call.findViewById(R.id.call_status);
        assertEquals("Connected", status.getText().toString());
        // Waits for a captured packet whose first character has 6 in its high four bits and whose
        // character 6 is 0, the payload the INVITE offered.
        await(() -> peer.packets.stream().anyMatch(f -> f.charAt(0) >> 4 == 6 && f.charAt(6) == 0));

        // Opening the DTMF pad and then clicking row 1, column 1 presses index 4, character '5',
        // as dialpadKeysReportIndexAndChar shows.
        call.findViewById(R.id.dtmf_btn).performClick();
        ((ViewGroup) ((ViewGroup) call.findViewById(R.id.dtmf_pad)).getChildAt(1)).getChildAt(1).performClick();
        // Matches the same packet form, but with 101 at character 6 and the pressed '5' at
        // character 12.
        await(() -> peer.packets.stream().anyMatch(f -> f.charAt(0) >> 4 == 6 && f.charAt(6) == 101 && f.charAt(12) == '5'));

        // On a connected call, NVC ends the call: the engine stops being busy and a BYE goes out.
        call.onCallMessage("NVC");
        shadowOf(getMainLooper()).idle();
        assertFalse(engine().isBusy());
        await(() -> peer.packets.stream().anyMatch(f -> f.startsWith("BYE", 2)));
        await(call::isFinishing);
    }

    @Test
    public void declineLogsAnsweredWithZeroDuration() throws Exception {
        CallDialog2 call = incoming("5550002");
        // While the call is still ringing, neither message ends it, so the engine stays busy.
        call.onCallMessage("CALL LIMIT EXCEED");
        call.onCallMessage("NVC");
        shadowOf(getMainLooper()).idle();
        assertTrue(engine().isBusy());
        // Dragging left to 10 is the target-2 trigger, which declines the call. The screen
        // finishes and the engine is freed at once, without polling.
        drag(call.findViewById(R.id.incomming_pad_view), 10);
        assertTrue(call.isFinishing());
        assertFalse(engine().isBusy());
        // A declined call is logged as TYPE_ANSWERED with a duration of 0.
        assertEquals("0", logged("5550002", CallLogEntry.TYPE_ANSWERED).getDuration());
    }

    @Test
    public void callToLastNumberIsNotLogged() throws Exception {
        Properties p = settings();
        // Making the caller equal last_number is the only difference from the decline case, and it
        // suppresses the log entry.
        p.setProperty("last_number", "5550003");
        ConfigStore.getInstance().load(p);
        drag(incoming("5550003").findViewById(R.id.incomming_pad_view), 10);
        assertTrue(new CallLogStore(app).loadEntries().isEmpty());
    }
}
