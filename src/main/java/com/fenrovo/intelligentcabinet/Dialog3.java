/*
 * Shows a confirmation dialog built from the dialog2 layout, with the given title and message.
 * Cancel only closes it. Confirm saves the data string under key "data" in the "mydata"
 * preferences, sends a broadcast with action "data", and then closes it. Each call inflates a new
 * view and creates its own AlertDialog.
 */
package com.fenrovo.intelligentcabinet;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class Dialog3 {
    SharedPreferences sharedPreferences;
    public void dialog(final Context context,String text1,String text2,String data){
        // Kept in a field so the confirm listener can read it later, after this method has
        // returned.
        sharedPreferences=context.getSharedPreferences("mydata",Context.MODE_PRIVATE);
        final AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(context);
        final View dialogView= LayoutInflater.from(context).inflate(R.layout.dialog2,null);
        alertDialogBuilder.setView(dialogView);
        // Pressing back also closes the dialog without saving anything.
        alertDialogBuilder.setCancelable(true);
        final AlertDialog alertDialog=alertDialogBuilder.create();
        // Views are found and wired after show; this works because they belong to the inflated
        // view the dialog is already displaying.
        alertDialog.show();
        // The view with id text2 is the confirm button and id text1 is cancel.
        TextView confirmButton=dialogView.findViewById(R.id.text2);
        TextView cancelButton=dialogView.findViewById(R.id.text1);
        TextView textView1=dialogView.findViewById(R.id.dialog2text3);
        TextView textView2=dialogView.findViewById(R.id.dialog2text4);
        textView1.setText(text1);
        textView2.setText(text2);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                alertDialog.cancel();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so a receiver in the same process sees the new value when the broadcast
                // arrives.
                sharedPreferences.edit().putString("data",data).apply();
                context.sendBroadcast(new Intent("data"));
                alertDialog.dismiss();
                alertDialog.cancel();
            }
        });


    }

}
