/*
 * Launcher entry that immediately opens LoginActivity and closes itself.
 */
package com.ralteria.fastchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralteria.fastchat.ui.LoginActivity;

//starting activity, always redirects to {@Link LoginActivity}
public class App extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startActivity(new Intent(this, LoginActivity.class));

        // Finishing keeps this screen off the back stack, so Back from login skips it.
        finish();
    }
}
