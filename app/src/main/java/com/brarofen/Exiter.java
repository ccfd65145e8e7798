/*
 * Activity that finishes itself on creation, then ends the whole process with System.exit(0).
 */
package com.brarofen;

import android.app.Activity;
import android.os.Bundle;

public class Exiter extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exiter);
        finish();
        System.exit(0);
    }

}
