/*
 * Shows a restart notice built in code, with a message and an OK button that closes the activity;
 * any other dialog type closes at once.
 */
package com.galtenor.open;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The prompt started with action com.galtenor.open.action.startPromptActivity. Dialog type 8
 * tells the user that the game must restart for a new version.
 */
public class PromptActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, so an intent without "dialogtype" also finishes.
        if (getIntent().getIntExtra("dialogtype", 0) != 8) {
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; at density 2.0 the padding is 32 px on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        TextView message = new TextView(this);
        message.setText("A new version has been installed. Please restart the game to use it.");
        layout.addView(message);
        // The button is the layout's second child, index 1, which VersionManagerTest clicks by
        // position.
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(ok);
        setContentView(layout);
    }
}
