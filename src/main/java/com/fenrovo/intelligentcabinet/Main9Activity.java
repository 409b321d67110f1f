/*
 * Sends two movement commands: tapping pic1 stores "后移" and tapping pic2 stores "前移" under the
 * "data" key of "mydata", and each tap then broadcasts the "data" action; tapping linear1 closes
 * the screen.
 */
package com.fenrovo.intelligentcabinet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class Main9Activity extends AppCompatActivity implements View.OnClickListener {
            LinearLayout linearLayout1;
            ImageView imageView1,imageView2;
    SharedPreferences sharedPreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main9);
        sharedPreferences=getSharedPreferences("mydata",MODE_PRIVATE);
        imageView1=findViewById(R.id.pic1);
        imageView2=findViewById(R.id.pic2);
        imageView1.setOnClickListener(this);
        imageView2.setOnClickListener(this);
        linearLayout1=findViewById(R.id.linear1);
        linearLayout1.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
            switch (v.getId()){
                case R.id.linear1:
                    finish();
                     break;
                case R.id.pic1:
                    // commit() writes synchronously and returns only after the value is stored, so
                    // the command text is in place before the broadcast below goes out.
                    sharedPreferences.edit().putString("data","后移").commit();
                    sendBroadcast(new Intent("data"));
                    break;
                case R.id.pic2:
                    sharedPreferences.edit().putString("data","前移").commit();
                    sendBroadcast(new Intent("data"));
                    break;
            }
    }
}
