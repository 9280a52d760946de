/*
 * Drives an on-screen dial pad laid out in the host activity: each key button inserts its digit or
 * symbol into the number field at the cursor and plays a short DTMF tone. Keys listed in keyTones
 * also report their tone and key code to a KeyPressListener. onClick maps the pressed view's id to
 * a key code and hands it to handleKey, which does the editing. The add button opens the contacts
 * picker under requestCode, and loadContactNumber fills the field from a returned Intent. Long
 * presses clear the field from delete or insert "+" from 0, and release frees the tone generator.
 */
package com.welrarel.androiddialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class DialerPad implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener {
    // button id -> {DTMF tone, key code}
    private static final Map<Integer, int[]> keyTones = new HashMap<>();
    /**
     * Null when construction failed; every startTone call sits in a try, so key presses still edit
     * the number without sound.
     */
    private ToneGenerator toneGenerator;
    private Activity activity;
    /**
     * May be null; handleKey checks before notifying.
     */
    private KeyPressListener listener;

    private AlertDialog.Builder alertBuilder;
    private EditText numberField;
    public TextView nameField;
    private LinearLayout addButton;
    private LinearLayout deleteButton;

    private LinearLayout dialButton0;
    private LinearLayout dialButton1;
    private LinearLayout dialButton2;
    private LinearLayout dialButton3;
    private LinearLayout dialButton4;
    private LinearLayout dialButton5;
    private LinearLayout dialButton6;
    private LinearLayout dialButton7;
    private LinearLayout dialButton8;
    private LinearLayout dialButton9;
    private LinearLayout dialButtonAsterisk;
    private LinearLayout dialButtonHash;

    /**
     * Request code for the contact pick started from the add button; the activity result carrying
     * the picked contact comes back with this code.
     */
    public final int requestCode = 125;

    private ArrayAdapter<String> suggestionAdapter = null;
    private AlertDialog warningDialog = null;

    static {
        keyTones.put(R.id.dialer_button_0, new int[]{ToneGenerator.TONE_DTMF_0, KeyEvent.KEYCODE_0});
        keyTones.put(R.id.dialer_button_1, new int[]{ToneGenerator.TONE_DTMF_1, KeyEvent.KEYCODE_1});
        keyTones.put(R.id.dialer_button_2, new int[]{ToneGenerator.TONE_DTMF_2, KeyEvent.KEYCODE_2});
        keyTones.put(R.id.dialer_button_3, new int[]{ToneGenerator.TONE_DTMF_3, KeyEvent.KEYCODE_3});
        keyTones.put(R.id.dialer_button_4, new int[]{ToneGenerator.TONE_DTMF_4, KeyEvent.KEYCODE_4});
        keyTones.put(R.id.dialer_button_5, new int[]{ToneGenerator.TONE_DTMF_5, KeyEvent.KEYCODE_5});
        keyTones.put(R.id.dialer_button_6, new int[]{ToneGenerator.TONE_DTMF_6, KeyEvent.KEYCODE_6});
        keyTones.put(R.id.dialer_button_7, new int[]{ToneGenerator.TONE_DTMF_7, KeyEvent.KEYCODE_7});
        keyTones.put(R.id.dialer_button_8, new int[]{ToneGenerator.TONE_DTMF_8, KeyEvent.KEYCODE_8});
        keyTones.put(R.id.dialer_button_9, new int[]{ToneGenerator.TONE_DTMF_9, KeyEvent.KEYCODE_9});
        keyTones.put(R.id.dialer_button_hash, new int[]{ToneGenerator.TONE_DTMF_P, KeyEvent.KEYCODE_POUND});
        keyTones.put(R.id.dialer_button_asterisk, new int[]{ToneGenerator.TONE_DTMF_S, KeyEvent.KEYCODE_STAR});
    }

    /**
     * Applies one key press to the number field: keyCode picks the edit, and keyPressedID picks
     * the tone from keyTones. Ids missing from the map still edit the field, just without a tone.
     */
    private void handleKey(int keyCode, int keyPressedID) {
        if (keyCode == KeyEvent.KEYCODE_STAR) {
            if (keyTones.containsKey(keyPressedID)) {
                try {
                    toneGenerator.startTone(keyTones.get(keyPressedID)[0], 100);
                } catch (Exception e) {
                }
            }

            // Inserts at the cursor rather than appending, so a key typed mid-number lands where
            // the cursor is.
            numberField.getText().insert(numberField.getSelectionStart(), "*");
        } else if (keyCode == KeyEvent.KEYCODE_POUND) {
            if (keyTones.containsKey(keyPressedID)) {
                try {
                    toneGenerator.startTone(keyTones.get(keyPressedID)[0], 100);
                } catch (Exception e) {
                }
            }

            numberField.getText().insert(numberField.getSelectionStart(), "#");
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            final String number = numberField.getText().toString();
            int length = number.length();
            // Index of the character before the cursor; with the cursor at the start it is -1 and
            // nothing is deleted.
            int position = numberField.getSelectionStart() - 1;

            if (position < 0) {
                return;
            } else {
                // Rebuilds the text without that character: clearing puts the cursor at 0, the
                // remaining text is inserted there, and the cursor is moved back to position. For
                // "1234" with the cursor at 4, position is 3, the text becomes "123" and the
                // cursor sits at 3. A one-character number is simply cleared.
                numberField.setText("");
                if (length > 1) {
                    final String newNumber = number.substring(0, position) + number.substring(position + 1);
                    numberField.getText().insert(numberField.getSelectionStart(), newNumber);
                    numberField.setSelection(position, position);
                }
            }
        } else {
            if (keyTones.containsKey(keyPressedID)) {
                try {
                    toneGenerator.startTone(keyTones.get(keyPressedID)[0], 100);
                } catch (Exception e) {
                }
            }

            // Digit key codes are consecutive, so the offset from KEYCODE_0 is the digit itself:
            // KEYCODE_7 gives 7 and the character '7'.
            numberField.getText().insert(numberField.getSelectionStart(), Character.toString((char) ('0' + (keyCode - KeyEvent.KEYCODE_0))));
        }

        if (listener != null) {
            // Only keys in keyTones are reported, so delete edits the field without notifying the
            // listener.
            if (keyTones.containsKey(keyPressedID)) {
                final int[] tones = keyTones.get(keyPressedID);
                listener.onKeyPressed(tones[0], tones[1]);
            }
        }
    }

    public DialerPad(final Activity activity, KeyPressListener listener) {
        this.activity = activity;

        try {
            // 80 is the tone volume on the music stream; if the generator can't be built, the dial
            // pad works silently.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        } catch (Exception e) {
            /* OK no tone then. */
        }

        this.listener = listener;

        dialButton0 = (LinearLayout) activity.findViewById(R.id.dialer_button_0);
        dialButton1 = (LinearLayout) activity.findViewById(R.id.dialer_button_1);
        dialButton2 = (LinearLayout) activity.findViewById(R.id.dialer_button_2);
        dialButton3 = (LinearLayout) activity.findViewById(R.id.dialer_button_3);
        dialButton4 = (LinearLayout) activity.findViewById(R.id.dialer_button_4);
        dialButton5 = (LinearLayout) activity.findViewById(R.id.dialer_button_5);
        dialButton6 = (LinearLayout) activity.findViewById(R.id.dialer_button_6);
        dialButton7 = (LinearLayout) activity.findViewById(R.id.dialer_button_7);
        dialButton8 = (LinearLayout) activity.findViewById(R.id.dialer_button_8);
        dialButton9 = (LinearLayout) activity.findViewById(R.id.dialer_button_9);
        dialButtonAsterisk = (LinearLayout) activity.findViewById(R.id.dialer_button_asterisk);
        dialButtonHash = (LinearLayout) activity.findViewById(R.id.dialer_button_hash);
        deleteButton = (LinearLayout) activity.findViewById(R.id.dialer_button_delete);
        addButton = (LinearLayout) activity.findViewById(R.id.dialer_button_add);
        numberField = (EditText) activity.findViewById(R.id.dialer_number_field);
        nameField = (TextView) activity.findViewById(R.id.dialer_name_field);

        nameField.setSelected(true);

        // Only 0 and delete get long-press handling, matching the two cases in onLongClick.
        dialButton0.setOnClickListener(this);
        dialButton0.setOnLongClickListener(this);
        dialButton1.setOnClickListener(this);
        dialButton2.setOnClickListener(this);
        dialButton3.setOnClickListener(this);
        dialButton4.setOnClickListener(this);
        dialButton5.setOnClickListener(this);
        dialButton6.setOnClickListener(this);
        dialButton7.setOnClickListener(this);
        dialButton8.setOnClickListener(this);
        dialButton9.setOnClickListener(this);
        dialButtonAsterisk.setOnClickListener(this);
        dialButtonHash.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        deleteButton.setOnLongClickListener(this);
        addButton.setOnClickListener(this);

        // keep the soft keyboard hidden while the number field handles touches
        numberField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lets the field handle the touch itself, so the cursor still moves where tapped,
                // then hides the soft keyboard so digits come only from the pad.
                boolean retVal = numberField.onTouchEvent(event);

                InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                try {
                    mgr.hideSoftInputFromWindow(numberField.getApplicationWindowToken(), 0);
                } catch (Exception e) {
                }

                return retVal;
            }
        });

        numberField.setOnFocusChangeListener(null);
    }

    public String getNumber() {
        return numberField.getText().toString();
    }

    /**
     * Reads the phone row whose _ID is the last path segment of the picked Uri, strips dashes,
     * plus signs and spaces from its number, and puts the result in the field; "+1 555-0100"
     * becomes "15550100". Any exception on the way shows a warning dialog instead, and the cursor
     * is closed either way.
     */
    public void loadContactNumber(Intent data) {
        Cursor cursor = null;
        try {
            Uri result = data.getData();
            String id = result.getLastPathSegment();
            cursor = activity.getContentResolver().query(Phone.CONTENT_URI, null, Phone._ID + "=?", new String[]{id}, null);
            int phoneIdx = cursor.getColumnIndex(Phone.DATA);

            if (cursor != null && cursor.moveToFirst()) {
                final String phone = cursor.getString(phoneIdx).replace("-", "").replace("+", "").replace(" ", "");
                numberField.setText("");
                numberField.append(phone);
            }
        } catch (Exception e) {
            alertBuilder = new AlertDialog.Builder(activity);
            alertBuilder.setTitle("Warning");
            alertBuilder.setMessage("No number found for selected contact");
            warningDialog = alertBuilder.create();
            warningDialog.show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Frees the tone generator; the activity calls this when it is destroyed.
     */
    public void release() {
        if (toneGenerator != null) {
            toneGenerator.release();
        }
    }

    /**
     * Replaces the field's text with number as given, without the stripping that loadContactNumber
     * applies.
     */
    public void setNumber(String number) {
        numberField.setText("");
        numberField.append(number);
    }

    @Override
    public void onClick(View v) {
        // -1 marks views that map to no key, so only key buttons reach handleKey.
        int keyCode = -1;

        switch (v.getId()) {
            case R.id.dialer_button_0: {
                keyCode = KeyEvent.KEYCODE_0;
                break;
            }
            case R.id.dialer_button_1: {
                keyCode = KeyEvent.KEYCODE_1;
                break;
            }
            case R.id.dialer_button_2: {
                keyCode = KeyEvent.KEYCODE_2;
                break;
            }
            case R.id.dialer_button_3: {
                keyCode = KeyEvent.KEYCODE_3;
                break;
            }
            case R.id.dialer_button_4: {
                keyCode = KeyEvent.KEYCODE_4;
                break;
            }
            case R.id.dialer_button_5: {
                keyCode = KeyEvent.KEYCODE_5;
                break;
            }
            case R.id.dialer_button_6: {
                keyCode = KeyEvent.KEYCODE_6;
                break;
            }
            case R.id.dialer_button_7: {
                keyCode = KeyEvent.KEYCODE_7;
                break;
            }
            case R.id.dialer_button_8: {
                keyCode = KeyEvent.KEYCODE_8;
                break;
            }
            case R.id.dialer_button_9: {
                keyCode = KeyEvent.KEYCODE_9;
                break;
            }
            case R.id.dialer_button_asterisk: {
                keyCode = KeyEvent.KEYCODE_STAR;
                break;
            }
            case R.id.dialer_button_hash: {
                keyCode = KeyEvent.KEYCODE_POUND;
                break;
            }
            case R.id.dialer_button_delete: {
                keyCode = KeyEvent.KEYCODE_DEL;
                break;
            }
            case R.id.dialer_button_add: {
                // Asks the contacts app for a phone entry; the pick comes back to the activity's
                // onActivityResult under requestCode.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                intent.setType(Phone.CONTENT_TYPE);
                activity.startActivityForResult(intent, requestCode);
                break;
            }
            case R.id.dialer_button_call_end: {
                break;
            }
        }

        if (keyCode != -1) {
            handleKey(keyCode, v.getId());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (suggestionAdapter != null) {
            numberField.setText("");
            final String selectedNumber = suggestionAdapter.getItem(position).split("\n")[0].trim();
            numberField.append(selectedNumber.replace("+", "").replace("-", "").replace(" ", ""));
        }

        // Closes the warning dialog from loadContactNumber, if one was shown.
        if (warningDialog != null) {
            warningDialog.dismiss();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press so the click handler does not also run: delete
        // then clears the whole field, and 0 inserts "+" at the cursor instead of a 0.
        if (v == deleteButton) {
            numberField.setText("");
            return true;
        } else if (v == dialButton0) {
            numberField.getText().insert(numberField.getSelectionStart(), "+");
            return true;
        }

        return false;
    }

    /**
     * Receives the ToneGenerator tone type and the KeyEvent key code of each digit, star or hash
     * press.
     */
    public static interface KeyPressListener {
        void onKeyPressed(int keyToneType, int keyPressed);
    }
}
