/*
 * Shows one update prompt as soon as the activity is created, and the dialog's dismissal ends the
 * activity. The positive button opens this app's store listing. The negative button has no
 * listener of its own, so it only dismisses the dialog.
 */
package com.sylefen.ews;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * Tells the user a newer version is out and offers its store page. Closing the dialog in any way
 * finishes the activity.
 */
public class UpdateDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Pembaruan Aplikasi")
                .setMessage("Versi terbaru aplikasi ini sudah tersedia. Perbarui sekarang?")
                .setPositiveButton("Perbarui", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The market: scheme needs an installed store app to handle it. When none
                        // can, startActivity throws ActivityNotFoundException and the same listing
                        // is opened through the web URL instead.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    }
                })
                .setNegativeButton("Nanti", null)
                .create();
        // Registered on the dialog itself, so the back key and both buttons reach finish().
        // Without it the activity would keep running with no content of its own.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();
    }
}
