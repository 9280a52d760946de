package com.welrarel.androiddialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a title, a message and an optional image taken from intent extras. SplashScreen forwards
 * launches carrying "notification_title" here.
 */
public class NotificationActivity extends Activity{

    private TextView titleView;
    private TextView messageView;
    private ImageView imageView;

    private void showNotification(Intent notificationIntent){
        // This checks the activity's own intent, which is the one onCreate passes in.
        if (this.getIntent().hasExtra("notification_title")){
            String someMessage = notificationIntent.getStringExtra("notification_text1");
            String anotherMessage = notificationIntent.getStringExtra("notification_text2");
            String thirdMessage = notificationIntent.getStringExtra("notification_text3");
            // Parts two and three are appended in order, and only when present.
            if (anotherMessage != null){
                someMessage = someMessage == null ? anotherMessage : someMessage + anotherMessage;
            }

            if (thirdMessage != null){
                someMessage = someMessage == null ? thirdMessage : someMessage + thirdMessage;
            }

            if (someMessage != null) {
                // Turns literal backslash-n sequences from the extras into real line breaks.
                someMessage = someMessage.replaceAll("\\\\n", "\n");
            }
            String imageUrl = notificationIntent.getStringExtra("notification_img");
            titleView.setText(notificationIntent.getStringExtra("notification_title"));
            messageView.setText(someMessage);
            // A missing or empty URL hides the image so it takes no space.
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
