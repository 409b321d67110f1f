/*
 * Sends one of two movement commands: each button stores its command string under "data" in the
 * "mydata" preferences and then sends a "data" broadcast, with no reply awaited.
 */
package com.fenrovo.intelligentcabinet.MyActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrovo.intelligentcabinet.R;

public class Main23Activity extends AppCompatActivity implements View.OnClickListener {
    private SharedPreferences sharedPreferences;
    /**
     * One editor is kept from onCreate and reused; each apply() writes the single pending put,
     * replacing the previous command.
     */
    private SharedPreferences.Editor edit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main23);
        findViewById(R.id.main23image1).setOnClickListener(this);
        findViewById(R.id.main23image2).setOnClickListener(this);
        sharedPreferences = getSharedPreferences("mydata", MODE_PRIVATE);
        edit = sharedPreferences.edit();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main23image1:
                edit.putString("data", "前后后移").apply();
                sendBroadcast(new Intent("data"));
                break;
            case R.id.main23image2:
                edit.putString("data", "前后前移").apply();
                sendBroadcast(new Intent("data"));
                break;

        }
    }
}
