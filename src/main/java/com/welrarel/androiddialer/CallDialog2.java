/*
 * Runs the in-call screen for one incoming or outgoing call: it shows the caller, plays the
 * incoming ring state, forwards answer, hang-up, mute, DTMF and audio-route actions to the bound
 * AppService, and times the call. For an outgoing call, binding the service triggers
 * onCallConnected and the service's startCall. For an incoming call, the slide pad's answer target
 * triggers it instead. The service reports progress through onSipState and onCallMessage. Every
 * end path goes through hangUp, which logs and saves the call once, and then through
 * scheduleFinish or finish, which return to the dialer. The connected, timerRunning and
 * hangUpAllowed flags are shared by these paths and decide which steps still run.
 */
package com.welrarel.androiddialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welrarel.settings.CallLogEntry;
import com.welrarel.settings.CallLogStore;
import com.welrarel.settings.CallerInfo;
import com.welrarel.handshake.ConfigStore;
import com.welrarel.sip.AppServiceBinder;
import com.welrarel.sip.CallSession.CallState;
import com.welrarel.util.ActivityCleanup;
import com.welrarel.util.DialerEventHandler;
import com.welrarel.util.DialerUtils;
import com.welrarel.util.WakeLockManager;
import com.welrarel.services.AppService;
import com.welrarel.widgets.Dialpad;
import com.welrarel.widgets.WelrarelPadView;

/**
 * The Activity for incoming call or outgoing call
 */
public class CallDialog2 extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        Dialpad.OnDialKeyListener, WelrarelPadView.OnTriggerListener {
    private ToggleButton dtmfButton;
    private Dialpad dtmfPad;

    public ImageButton clearCallButton;
    public Chronometer timer;
    public Chronometer secondaryTimer;

    private boolean endedByUser;
    private TextView statusText;
    private ToggleButton speakerButton;
    private ToggleButton muteButton;
    private ToggleButton bluetoothButton;
    private boolean timerRunning;

    private int savedAudioMode;
    private int savedRingerMode;
    private boolean speakerWasOn;

    private boolean incoming;
    private String dialedNumber;

    private CallerInfo callerInfo;
    private WelrarelPadView incomingPadView;

    private DialerEventHandler eventHandler;
    private Handler uiHandler;

    private WakeLockManager wakeLockManager;
    private AudioManager audioManager;
    private int lastMode = -1;
    private long callStartTime;
    private CallLogStore callLogStore;

    private boolean hangUpAllowed = true;

    private AppService appService = null;

    /**
     * Runs on the main thread after bindService in onCreate. Only an outgoing call connects here,
     * because an incoming call waits for the user to answer on the pad.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            appService = ((AppServiceBinder.LocalServiceBinder) service).getService();
            if (appService != null) {
                if (!incoming) {
                    onCallConnected();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            appService = null;
        }
    };

    private Vibrator vibrator;
    private boolean connected = false;
    private boolean finishScheduled = false;

    /**
     * Watches the phone's own cellular call state. If a cellular call goes off-hook while this
     * call is connected, this call is ended with reason 103. hangUp shows that reason as
     * "1032:Hanging up".
     */
    public class CallStateListener extends PhoneStateListener {
        Context context;

        public CallStateListener(Context context) {
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (connected) {
                        hangUp(false, 103);
                    }
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    break;
            }
        }


    }

    private CallStateListener customPhoneListener;

    /**
     * The first PHONE_STATE broadcast registers one CallStateListener with TelephonyManager for
     * call-state changes; onDestroy removes it.
     */
    private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            TelephonyManager telephony = (TelephonyManager)context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            if (customPhoneListener == null) {
                customPhoneListener = new CallStateListener(context);
            }
            // Passing the same listener instance on every broadcast keeps one listener object, and
            // onDestroy unregisters that object with LISTEN_NONE.
            telephony.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        }
    };

    /**
     * Swaps the incoming-call slide pad with the bottom button bar, so only one of them is visible
     * at a time.
     */
    private void showIncomingPad(boolean show) {
        if (show) {
            incomingPadView.setVisibility(View.VISIBLE);
            LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottom);
            bottomLayout.setVisibility(View.GONE);
        } else {
            incomingPadView.setVisibility(View.GONE);
            LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottom);
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the log for this last call in persistant store
     *
     * @param duration The duration of the call
     */
    private void saveCallLog(String duration) {
        // The duration passed in is in milliseconds, because hangUp takes it from stopTimer. The
        // incoming branches below overwrite it with "0" for a call rejected by the user or a call
        // that was never connected. A rejected call is still typed as answered.
        CallLogEntry log = DialerUtils.lookupContactName(this, dialedNumber);
        log.setDuration(duration);
        if (incoming) {
            if (endedByUser) {
                log.setType(CallLogEntry.TYPE_ANSWERED);
                log.setDuration("0");
            } else if (connected) {
                log.setType(CallLogEntry.TYPE_ANSWERED);
            } else {
                log.setType(CallLogEntry.TYPE_MISSED);
                log.setDuration("0");
            }
        } else {
            log.setType(CallLogEntry.TYPE_OUTGOING);
        }
        // callStartTime holds wall-clock milliseconds. For an incoming call it is set in onCreate
        // and set again on answering. For an outgoing call it is set in onCallConnected.
        log.setTimestamp(Long.toString(callStartTime));
        try {
            String lastNumber = ConfigStore.getInstance().getLastNumber();
            // A number equal to ConfigStore's last number is not saved again. Any failure from the
            // config or the store is swallowed, so hangUp always continues.
            if (lastNumber == null || !dialedNumber.equals(lastNumber)) {
                callLogStore.save(log);
            }
        } catch (Exception e) {
        }
    }

    private void showCallerInfo() {
        if (callerInfo != null) {
            ((TextView) findViewById(R.id.caller_number)).setText(callerInfo.getNumber());
            ((TextView) findViewById(R.id.caller_name)).setText(callerInfo.getName());
            ((ImageView) findViewById(R.id.contact_img)).setImageBitmap(callerInfo.getPhoto());

            TextView dialerName = (TextView) findViewById(R.id.dialer_name);
            dialerName.setText(DialerUtils.getAppName(this));
            // While an incoming call rings, a background thread posts a pad ping to the UI thread
            // every 2000 ms. The loop ends only when the thread is interrupted: by answering or
            // rejecting in onTrigger, by onDestroy, or by a later call here that replaces it.
            if (incoming) {
                if (pingThread != null) {
                    pingThread.interrupt();
                    pingThread = null;
                }
                pingThread = new Thread() {
                    @Override
                    public void run() {
                        while (true) {
                            runOnUiThread(new PadPingRunnable());
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                };
                pingThread.start();
            }
        }
    }

    private Thread pingThread;

    /*
    * Stop the incoming tone
    */
    private void stopTone() {
        // Interrupts the tone thread, then stops and releases the player. If stopping throws, the
        // catch still tries reset and release so the player is not left holding resources.
        if (toneThread != null) {
            toneThread.interrupt();
        }
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
            }
        } catch (Exception e) {
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
            } catch (Exception ex) {

            }
        }
    }

    private MediaPlayer mediaPlayer;


    /**
     * Called when the call is connected: on answering an incoming call, or once the service
     * is bound for an outgoing call
     */
    private void onCallConnected() {
        // Reached from the service connection for an outgoing call, and from onTrigger when an
        // incoming call is answered. The chronometer is reset but left stopped. It starts only
        // when onSipState reports STATE_CONNECTED. Until then timerRunning stays false, so a
        // hang-up before that records a duration of 0.
        wakeLockManager.setHeld(true);
        callStartTime = System.currentTimeMillis();
        connected = true;
        timer.setBase(SystemClock.elapsedRealtime());
        timer.stop();
        timerRunning = false;
        this.statusText.setText(incoming ? "Connected" : "Call in progress..");
        muteButton.setChecked(false);
        speakerButton.setChecked(audioManager.isSpeakerphoneOn());
        // A2DP being on is taken to mean a headset is present, so voice is routed to it over SCO
        // and the Bluetooth toggle is shown as checked.
        if (isBluetoothAudioOn()) {
            bluetoothButton.setChecked(true);
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
        }

        if (this.appService != null) {
            this.appService.startCall(incoming, dialedNumber);
        } else {
            // Without a bound service there is nothing to start the call on, so the screen closes
            // after the delay.
            scheduleFinish();
        }
    }

    private Thread toneThread;
    private Thread finishThread;

    /**
     * Makes the activity finish after a short delay
     */
    private void scheduleFinish() {
        // The flag makes every later call a no-op, so the several end paths that call this method
        // start only one finish thread. The Handler binds to the calling thread's looper, so this
        // method must be called from the UI thread for the "Call End" text to be posted there.
        if (finishScheduled) {
            return;
        }
        final Handler handler = new Handler();
        finishScheduled = true;
        if (finishThread != null) {
            finishThread.interrupt();
        }
        finishThread = new Thread() {
            public void run() {
                try {
                    // Waits 1500 ms, posts "Call End", then waits another 200 ms before finish().
                    // An interrupt during either wait, for example from finish() running first,
                    // stops the thread without finishing again.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    return;
                }
                handler.post(new Runnable() {
                    public void run() {
                        statusText.setText("Call End");
                    }
                });
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
                finish();
                finishThread = null;
            }
        };
        finishThread.start();
    }

    /**
     * Checks if the bluetooth audio is on
     *
     * @return true if bluetooth audio is on; otherwise false
     */
    private boolean isBluetoothAudioOn() {
        // A2DP state, not SCO state, is what is checked here.
        return audioManager.isBluetoothA2dpOn();
    }


    /**
     * Hang up the call
     *
     * @param forceSchedule if true, the activity is scheduled to finish instead of asking the service to end the call
     * @param reason        the reason code; a non-zero code is shown with the status
     * @return the duration of the call
     */
    public long hangUp(boolean forceSchedule, int reason) {
        // The controls are disabled and the status text is updated on every call, even a repeated
        // one, so the screen always shows that the call is ending.
        bluetoothButton.setEnabled(false);
        muteButton.setEnabled(false);
        speakerButton.setEnabled(false);
        dtmfButton.setEnabled(false);
        clearCallButton.setEnabled(false);

        // The status is captured before it is overwritten, so the call log records the state the
        // call was in when it ended. An empty status is recorded as "Progressing".
        final String status = !TextUtils.isEmpty(this.statusText.getText()) ?
                this.statusText.getText().toString() : "Progressing";
        String reasonStr = null;
        if (reason != 0) {
            // A non-zero reason is encoded as ten times the reason plus 2. For example, 101 from a
            // call-limit message becomes 1012, and it is this encoded value that is logged.
            reason = 10 * reason + 2;
            reasonStr = Integer.toString(reason);
            this.statusText.setText(reasonStr + ":Hanging up");
        } else {
            this.statusText.setText("Hanging up");
        }
        clearCallButton.setBackgroundColor(Color.parseColor("#aa424242"));
        // Only the first hang-up does the teardown below. Later calls, for example onSipState's
        // STATE_CALL_END after a user hang-up, return 0 after updating the display.
        if (!hangUpAllowed) {
            return 0;
        }
        hangUpAllowed = false;
        wakeLockManager.setHeld(false);
        try {
            audioManager.setSpeakerphoneOn(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        muteButton.setChecked(false);
        // onSipState passes forceSchedule=true because the service already reports the call as
        // ended, so endCall is not sent back to it.
        if (appService != null && !forceSchedule) {
            appService.endCall();
        } else {
            scheduleFinish();
        }
        try {
            if (vibrator != null) {
                vibrator.vibrate(50);
            }
        } catch (Exception e) {
        }
        // Stopping the timer gives the call length in milliseconds. It is stopped here, before
        // connected is cleared, so saveCallLog still sees an answered incoming call as connected.
        long duration = stopTimer();
        new ActivityCleanup(this).logCall(AccountPreference.getOperatorCode(this), duration, reason, status);
        saveCallLog(Long.toString(duration));
        connected = false;
        bluetoothButton.setChecked(false);
        return duration;
    }


    /**
     * Initialize the views for this activity.
     */
    public void initViews() {
        // Attaches the slide pad's listener and finds the call controls. The same chronometer view
        // backs both timer and secondaryTimer. Registering the PHONE_STATE receiver here pairs
        // with the unregisterReceiver call in onDestroy.
        incomingPadView.setOnTriggerListener(this);
        incomingPadView.setPointsMultiplier(8);

        clearCallButton = (ImageButton) findViewById(R.id.clearCallButton);

        statusText = (TextView) findViewById(R.id.call_status);

        timer = (Chronometer) findViewById(R.id.ellapsedTime);

        secondaryTimer = (Chronometer) findViewById(R.id.ellapsedTime);

        speakerButton = (ToggleButton) findViewById(R.id.spk_btn);
        speakerButton.setOnClickListener(this);

        muteButton = (ToggleButton) findViewById(R.id.mute_btn);
        bluetoothButton = (ToggleButton) findViewById(R.id.bt_btn);
        bluetoothButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);

        vibrator = (Vibrator) getSystemService(
                Context.VIBRATOR_SERVICE);
        this.registerReceiver(this.phoneStateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
    }

    /**
     * This method will be called when the call status of the media manager has changed
     *
     * @param callState The new call status
     * @param reason    The reason of the status change
     */
    public void onSipState(CallState callState, int reason) {
        // The call has already ended on the service side, so hangUp is forced to schedule the
        // finish, and the audio mode is returned to normal. The second scheduleFinish call is a
        // no-op if hangUp already scheduled one.
        if (callState == CallState.STATE_CALL_END) {
            hangUp(true, reason);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            scheduleFinish();
        } else if (callState == CallState.STATE_CONNECTED) {
            setStatus("Connected");
            connected = true;
            // The elapsed-time display starts only here, when the service reports the call as
            // connected, and not in onCallConnected.
            startTimer();
        }
    }

    public void setStatus(String status) {
        statusText.setText(status);
    }

    /**
     * Starts and resets the timer.
     */
    public void startTimer() {
        this.timer.setBase(SystemClock.elapsedRealtime());
        this.timer.start();
        timerRunning = true;
    }

    /**
     * Handles the end call messages.
     *
     * @param msg the call message
     */
    public void onCallMessage(String msg) {
        // Messages may arrive off the UI thread, so the hang-up is posted to uiHandler, which was
        // created on the main thread in onCreate. Messages that arrive while no call is connected,
        // and any other message text, are ignored.
        if (msg.contains("CALL LIMIT EXCEED")) {
            if (!connected) {
                return;
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CallDialog2.this, "Call limit exceed", Toast.LENGTH_SHORT).show();
                    // Reason 101 is logged as 1012 by hangUp.
                    hangUp(false, 101);
                }
            });
        } else if (msg.equals("NVC")) {
            if (!connected) {
                return;
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Reason 102 is logged as 1022 by hangUp.
                    hangUp(false, 102);
                }
            });
        }
    }

    /*
    * Stop the ellapsed timer
    */
    public long stopTimer() {
        // Returns the elapsed milliseconds only if the timer was running, otherwise 0. For
        // example, a base of 10,000 ms and a stop at 75,000 ms of elapsed realtime gives 65,000
        // ms.
        long stoppedTimer = 0;
        if (timerRunning) {
            this.timer.stop();
            timerRunning = false;
            stoppedTimer = SystemClock.elapsedRealtime() - this.timer.getBase();
        }
        secondaryTimer.setVisibility(View.VISIBLE);
        return stoppedTimer;
    }

    /*
    * Finish the activity
    */
    public void finish() {
        // Interrupting the pending finish thread keeps it from calling finish a second time.
        if (finishThread != null) {
            finishThread.interrupt();
        }
        // CLEAR_TOP brings the existing dialer activity back instead of stacking a new one above
        // it.
        Intent intent = new Intent(this, WelrarelDialerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
        // The Bluetooth toggle's state is used to decide whether the SCO link needs to be
        // released.
        if (bluetoothButton.isChecked()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        if (appService != null) {
            // The service is returned to the registered state so that it can accept a new call.
            appService.setCallState(CallState.STATE_REGISTERED);
        }
        super.finish();
    }

    public void onBackPressed() {
        // Back only closes the DTMF pad and restores the two button rows. super is never called,
        // so Back does not leave the call screen.
        if (dtmfButton.isChecked()) {
            dtmfButton.setChecked(false);
            Dialpad dialpad = (Dialpad) findViewById(R.id.dtmf_pad);
            dialpad.setVisibility(View.GONE);
            LinearLayout bt1Layout = (LinearLayout) findViewById(R.id.bt1_layout);
            bt1Layout.setVisibility(View.VISIBLE);
            LinearLayout bt2Layout = (LinearLayout) findViewById(R.id.bt2_layout);
            bt2Layout.setVisibility(View.VISIBLE);
        }
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only checking the DTMF toggle is handled here, by showing the pad. Hiding the pad
        // happens in onBackPressed.
        if (buttonView.getId() == R.id.dtmf_btn) {
            if (isChecked) {
                LinearLayout bt1Layout = (LinearLayout) findViewById(R.id.bt1_layout);
                bt1Layout.setVisibility(View.GONE);
                LinearLayout bt2Layout = (LinearLayout) findViewById(R.id.bt2_layout);
                bt2Layout.setVisibility(View.GONE);
                Dialpad dialpad = (Dialpad) findViewById(R.id.dtmf_pad);
                dialpad.setVisibility(View.VISIBLE);
            }
        }
    }


    public void onClick(View v) {
        if (v == speakerButton) {
            synchronized (speakerButton) {
                // Compares the real speaker state with the toggle, so a tap that does not change
                // the route does nothing. The audio mode is saved when the speaker is turned on
                // and restored when it is turned off. An active Bluetooth route is then resumed
                // over SCO.
                speakerWasOn = audioManager.isSpeakerphoneOn();
                if (speakerWasOn && !speakerButton.isChecked()) {
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setMode(savedAudioMode);
                    if (bluetoothButton.isChecked()) {
                        audioManager.setBluetoothScoOn(true);
                        audioManager.startBluetoothSco();
                    }
                } else if (!speakerWasOn && speakerButton.isChecked()) {
                    savedAudioMode = audioManager.getMode();
                    savedRingerMode = audioManager.getRingerMode();
                    try {
                        audioManager.setSpeakerphoneOn(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (v == muteButton) {
            synchronized (muteButton) {
                // Without a bound service the tap returns early, and the toggle keeps its new
                // checked state even though nothing was muted.
                if (appService == null) {
                    return;
                }
                if (muteButton.isChecked()) {
                    if (appService != null) {
                        appService.setMuted(true);
                    } else {
                        muteButton.setChecked(false);
                    }
                } else {
                    if (appService != null) {
                        appService.setMuted(false);
                    } else {
                        muteButton.setChecked(true);
                    }
                }
            }
        } else if (v == clearCallButton) {
            // hangUp asks the service to end the call, and scheduleFinish closes the screen even
            // if the service never reports the end. If hangUp already scheduled a finish, this
            // call is a no-op.
            hangUp(false, 0);
            scheduleFinish();
        } else if (v == bluetoothButton) {
            synchronized (bluetoothButton) {
                // Without a bound service, Bluetooth taps are ignored. Otherwise the SCO link
                // follows the toggle.
                if (appService == null) {
                    return;
                }
                if (bluetoothButton.isChecked()) {
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                } else {
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the call screen show above the lock screen and dismiss the keyguard when a call
        // arrives.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);


        setContentView(R.layout.call_dialog_layout2);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        callLogStore = new CallLogStore(this);
        wakeLockManager = new WakeLockManager(this);
        eventHandler = new DialerEventHandler(this);
        eventHandler.register();
        uiHandler = new Handler();

        Intent appServiceIntent = new Intent(this, AppService.class);
        // The service is started as well as bound, with bind flags 0, so it keeps running after
        // this activity unbinds. The connection callback arrives later on the main thread.
        this.startService(appServiceIntent);
        this.bindService(appServiceIntent, this.serviceConnection, 0);

        incomingPadView = (WelrarelPadView) findViewById(R.id.incomming_pad_view);
        incomingPadView.setOnTriggerListener(this);
        incomingPadView.setPointsMultiplier(8);

        dtmfButton = (ToggleButton) findViewById(R.id.dtmf_btn);
        dtmfButton.setOnCheckedChangeListener(this);
        dtmfPad = (Dialpad) findViewById(R.id.dtmf_pad);
        dtmfPad.setOnDialKeyListener(this);

        clearCallButton = (ImageButton) findViewById(R.id.clearCallButton);
        clearCallButton.setOnClickListener(this);
        // The intent extras "incomming-call" and "dial-number" select the call direction and
        // number. An incoming call gets a start time now, so that a missed call is still logged
        // with a timestamp.
        incoming = getIntent().getBooleanExtra("incomming-call", false);
        showIncomingPad(incoming);
        if (incoming) {
            callStartTime = System.currentTimeMillis();
        }
        dialedNumber = getIntent().getStringExtra("dial-number");

        if (dialedNumber != null) {
            callerInfo = DialerUtils.lookupContactInfo(dialedNumber, this, true);
        } else {
            // With no number there is no call to show, so the screen is closed after the delay.
            scheduleFinish();
        }
        initViews();
        showCallerInfo();

    }

    /**
     * Stops the ping thread, the service binding, the receiver and its phone listener, the tone
     * and the event handler registered in onCreate.
     */
    protected void onDestroy() {
        // Tears down what onCreate and initViews set up. unbindService is wrapped because it
        // throws if the binding is already gone.
        super.onDestroy();
        wakeLockManager.releaseAll();
        if (pingThread != null) {
            pingThread.interrupt();
        }
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
        }
        unregisterReceiver(this.phoneStateReceiver);
        if (customPhoneListener != null) {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(customPhoneListener,
                    PhoneStateListener.LISTEN_NONE);
        }
        stopTone();
        eventHandler.unregister();
    }

    public void onFinishFinalAnimation() {
    }

    public void onGrabbed(View v, int handle) {
    }

    public void onGrabbedStateChange(View v, int handle) {
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While an incoming call is still ringing, the volume and power keys silence the tone and
        // are consumed.
        if (incoming && !connected) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                    keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                    keyCode == KeyEvent.KEYCODE_POWER) {
                stopTone();
                return true;
            }
        } else if (connected) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && connected) {
                // During a connected call, the volume keys adjust the Bluetooth SCO stream when
                // the Bluetooth toggle is checked, and the voice-call stream otherwise. All other
                // keys fall through to the default handling.
                if (bluetoothButton.isChecked()) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO,
                            AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    return true;
                } else {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                            AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && connected) {
                if (bluetoothButton.isChecked()) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO,
                            AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    return true;
                } else {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                            AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Posted by the ping thread to nudge the incoming-call slide pad on the UI thread.
     */
    private class PadPingRunnable implements Runnable {
        @Override
        public void run() {
            if (incomingPadView != null) {
                incomingPadView.ping();
            }
        }
    }

    protected void onPause() {
        wakeLockManager.pause();
        super.onPause();
    }

    /**
     * Releasing the handle without reaching a target pings the pad again.
     */
    public void onReleased(View v, int handle) {
        incomingPadView.ping();
    }

    protected void onResume() {
        super.onResume();
    }


    /**
     * Keys from the DTMF dial pad are sent to the service only while connected. The cast keeps the
     * low 8 bits of keyChar. Send failures are ignored.
     */
    public void onTrigger(int keyIndex, int keyChar) {
        if (connected) {
            try {
                if (appService != null) {
                    appService.sendDtmf((byte) keyChar);
                }
            } catch (Exception e) {

            }
        }
    }

    /*
    * Method called when the accept or reject ribbons are touched on the Incoming call layout
    */
    public void onTrigger(View v, int target) {
        // Any touch on a target stops the ping thread and the ring tone. Target 0 answers the
        // call. Target 2 rejects it, marks it as ended by the user for the log and closes the
        // screen at once. Other targets only reset the pad.
        if (pingThread != null) {
            pingThread.interrupt();
        }
        stopTone();
        if (target == 0) {
            showIncomingPad(false);
            onCallConnected();
        } else if (target == 2) {
            endedByUser = true;
            hangUp(false, 0);
            finish();
        }
        incomingPadView.reset(true);
    }
}
