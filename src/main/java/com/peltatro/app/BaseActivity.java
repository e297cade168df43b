package com.peltatro.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import com.peltatro.app.sinch.SinchService;

/**
 * Base of the screens that place calls. It starts SinchService, so the call client outlives each
 * screen, and binds it as soon as the screen is created.
 */
public class BaseActivity extends AppCompatActivity {

    private SinchService.SinchServiceInterface sinchServiceInterface;

    private ServiceConnection sinchServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            sinchServiceInterface = (SinchService.SinchServiceInterface) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            sinchServiceInterface = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, SinchService.class);
        startService(intent);
        bindService(intent, sinchServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(sinchServiceConnection);
        super.onDestroy();
    }

    /**
     * Null until the service is connected, shortly after onCreate.
     */
    public SinchService.SinchServiceInterface getSinchServiceInterface() {
        return sinchServiceInterface;
    }
}
