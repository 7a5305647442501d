package com.example.analyticsdemo;

import android.app.Activity;
import android.os.Bundle;

import com.testin.commplatform.TestinAgent;

/**
 * An app's activity calling the agent. The server comes from the setting analytics.host, on
 * this machine unless it is set.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TestinAgent.setHostURL(System.getProperty("analytics.host", "http://localhost:8080"));
        TestinAgent.setDebugMode(true);
        TestinAgent.onError(this);
        TestinAgent.postBaseData(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TestinAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TestinAgent.onPause(this);
    }
}
