/*
 * Stateless static helpers used around the dialer UI, grouped as image and text conversion,
 * contact lookup by phone number through the contacts provider, and small system and formatting
 * utilities. The two lookups differ. lookupContactName picks its provider URI by reflection and
 * returns a CallLogEntry with a name and phone type. lookupContactInfo queries PhoneLookup
 * directly and returns a CallerInfo whose photo falls back to a drawable placeholder.
 */
package com.welrarel.util;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;

import com.welrarel.androiddialer.R;
import com.welrarel.settings.CallLogEntry;
import com.welrarel.settings.CallerInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;

@SuppressLint("InlinedApi")
public class DialerUtils {
    /**
     * builds bitmap from Encoded string
     * 
     * @param encodedString
     * @return {@link Bitmap}
     */
    public static Bitmap decodeBitmap(String encodedString) {

    	 // Base64.decode throws IllegalArgumentException on malformed input, and BitmapFactory
    	 // returns null when the bytes are not a decodable image.
    	 byte[] encodeByte =Base64.decode(encodedString, Base64.DEFAULT);
         return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
    }

    public static SpannableString highlightText(String message,String color) {
        SpannableString spanString = new SpannableString(message);
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
        // an unknown color; the span covers the whole message.
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                Color.parseColor(color));
        spanString.setSpan(foregroundColorSpan, 0, message.length(), 0);
        return spanString;
    }

    
    public static CallLogEntry lookupContactName(Context context, String number){
    	Uri filterUri = Contacts.Phones.CONTENT_FILTER_URL;
    	String[] columns = {"name"};
    	// Prefer the ContactsContract lookup when it is available
    	try {
			// The static CONTENT_FILTER_URI is read by reflection, so the argument to field.get is
			// ignored; if the class or field is missing, the legacy URI and the single "name"
			// column stay.
			Field field = Class.forName("android.provider.ContactsContract$PhoneLookup").getField("CONTENT_FILTER_URI");
			filterUri  = (Uri) field.get(filterUri);
			columns = new String[]{"display_name", "type"};
		} catch (Exception e) {
		}
    	
        Uri uri = Uri.withAppendedPath(filterUri, Uri.encode(number));
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, columns,
                null, null, null);
        String name = null;
        String phoneType = "-1";
        // Only the first matching row is read; with no match the entry gets the name "Unknown" and
        // the type "-1".
        if (cursor.moveToFirst()) {
            // Fetch name of contact from database
            name = cursor.getString(0);
            phoneType = cursor.getString(1);
        } else {
            name = "Unknown";
            phoneType = "-1";
        }
        cursor.close();
        
        CallLogEntry entry = new CallLogEntry();
        entry.setName(name);
        entry.setNumber(number);
        entry.setPhoneType(phoneType);
        return entry;
    }
    /**
     * fetches contact info based on phone number
     * 
     * @param number
     * @return {@link CallerInfo}
     */
    public static CallerInfo lookupContactInfo(String number, Context context, boolean type) {
        // A null number returns null before any query runs.
        if (number == null) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Uri contactUri = null;
        CallerInfo contactInfo = new CallerInfo();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, new String[]{
                PhoneLookup._ID,
                PhoneLookup.DISPLAY_NAME
        }, null, null, null);
        Bitmap photo = null;
        String name = null;
        if (cursor.moveToFirst()) {
            long contactId = cursor.getLong(cursor
                    .getColumnIndex(PhoneLookup._ID));
            contactUri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, contactId);

            name = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
        } else {
        	// type selects the placeholder, R.drawable.caller when true and
        	// R.drawable.default_contact otherwise; the two fallbacks below repeat the same
        	// choice.
        	if(type){
        		photo = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.caller);
        	}
        	else
        		photo = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.default_contact);
        }
        if (contactUri != null) {
            // Retrieve photo of contact from database
            InputStream input;
            // On API 14 and above, type is also passed as the preferHighres flag of the photo
            // lookup.
            if (Build.VERSION.SDK_INT >= 14) {
                input = ContactsContract.Contacts.openContactPhotoInputStream(
                        contentResolver, contactUri, type);
            } else
                input = ContactsContract.Contacts.openContactPhotoInputStream(
                        contentResolver, contactUri);

            if (input != null) {
                // hasPhoto becomes true whenever a photo stream exists, even if decoding then
                // yields null and the placeholder below is used.
                contactInfo.setHasPhoto(true);
                photo = BitmapFactory.decodeStream(input);
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        } else {
        	if(type){
        		photo = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.caller);
        	}
        	else
        		photo = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.default_contact);
        }
        if (photo == null) {
        	if(type){
        		photo = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.caller);
        	}
        	else
        		photo = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.default_contact);
        }

        // Also covers a matched contact whose display name is null.
        if (name == null) {
            name = "Unknown";
        }
        contactInfo.setPhoto(photo);
        contactInfo.setName(name);
        contactInfo.setNumber(number);
        cursor.close();
        return contactInfo;
    }

    /**
     * construct encoded string from bitmap
     * 
     * @param image
     * @return {@link String} encoded string
     */
    public static String encodeBitmap(Bitmap image) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Compresses to JPEG at quality 100 and encodes with Base64.DEFAULT, the same flag
        // decodeBitmap uses.
        image.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
    }

	public static void cancelNotifications(Context context) {
        // A null context makes the call a no-op, and any failure from the notification service is
        // ignored below.
        if (context == null)
            return;
        try {
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            nm.cancelAll();

        } catch (Exception e) {
        }

    }
    
    public static CharSequence formatDuration(String time) {
		String answer = "";
		// time is a count of milliseconds as a decimal string, and fractions of a second are
		// dropped; "3725000" gives 3725 s, so hrs is 1, min is 2, seconds is 5, and the result is
		// "01:02:05".
		long seconds = (long) (Long.parseLong(time) / 1000.0);
		DecimalFormat formatter = new DecimalFormat("00");
		int hrs = (int) (seconds / 3600);
		int min = (int) ((seconds - (hrs * 60 * 60)) / 60);
		seconds = (int) (seconds % 60);
		// The hours field appears only when nonzero: "65000" gives "01:05" and "5000" gives
		// "00:05".
		if (hrs > 0)
			answer += formatter.format(hrs) + ":";
		if (min > 0)
			answer += formatter.format(min) + ":";
		else
			answer += "00:";
		if (seconds == 0)
			answer += "00";
		else
			answer += formatter.format(seconds);
		return answer;
	}
    public static String getAppName(Context ctx) {
		PackageManager packageManager = ctx.getApplicationContext()
				.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(
					ctx.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
		}
		// Falls back to "(unknown)" when the package lookup fails.
		return (String) ((applicationInfo != null) ? packageManager
				.getApplicationLabel(applicationInfo) : "(unknown)");
	}
}
