/*
 * Shows one notification from its launch Intent: the title, a message joined from up to three text
 * extras, and an optional image loaded through Glide. The image view is hidden when no image URL
 * is given.
 */
package com.welrarel.androiddialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class NotificationActivity extends Activity{

    private TextView titleView;
    private TextView messageView;
    private ImageView imageView;

    private void showNotification(Intent notificationIntent){
        // Nothing is shown unless the title extra exists; onCreate passes this same Intent, so the
        // check and the reads use one source.
        if (this.getIntent().hasExtra("notification_title")){
            String message = notificationIntent.getStringExtra("notification_text1");
            String secondPart = notificationIntent.getStringExtra("notification_text2");
            String thirdPart = notificationIntent.getStringExtra("notification_text3");
            // Missing parts are skipped and the rest are joined in order: "Hi ", null and "there"
            // give "Hi there".
            if (secondPart != null){
                message = message == null ? secondPart : message + secondPart;
            }

            if (thirdPart != null){
                message = message == null ? thirdPart : message + thirdPart;
            }

            if (message != null) {
                // The regex matches a literal backslash followed by n, so that two-character
                // sequence in the text becomes a real line break.
                message = message.replaceAll("\\\\n", "\n");
            }
            String imageUrl = notificationIntent.getStringExtra("notification_img");
            titleView.setText(notificationIntent.getStringExtra("notification_title"));
            messageView.setText(message);
            if (TextUtils.isEmpty(imageUrl)){
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                GlideApp.with(NotificationActivity.this).load(imageUrl).into(imageView);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        messageView = (TextView) this.findViewById(R.id.text);
        imageView = (ImageView) this.findViewById(R.id.img);
        titleView = (TextView) this.findViewById(R.id.title);
        showNotification(getIntent());
    }




}
