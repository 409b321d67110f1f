/*
 * Displays the activity_main16 layout, and its only behaviour is to close the screen when the
 * main16line1 view is tapped.
 */
package com.fenrovo.intelligentcabinet;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class Main16Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main16);
        findViewById(R.id.main16line1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
