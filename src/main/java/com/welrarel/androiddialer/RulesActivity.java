package com.welrarel.androiddialer;

import android.app.Activity;

/**
 * The dialing rules of dual path. Only the account screen opens it, and only while dual path is
 * supported, which this build never is.
 */
public class RulesActivity extends Activity {
}
