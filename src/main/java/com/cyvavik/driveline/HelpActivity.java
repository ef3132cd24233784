/*
 * Shows the help screen: on creation it only sets its content view to the activity_help layout.
 */
package com.cyvavik.driveline;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.com.charterapps.driveline.R;

public class HelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
