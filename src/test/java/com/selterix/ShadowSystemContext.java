package com.selterix;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Hands bindService and unbindService to {@link AndroidSystem}, which binds the running service
 * as Android does. Robolectric itself would answer a bind with no binder.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowSystemContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return AndroidSystem.bind(intent, connection);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        AndroidSystem.unbind(connection);
    }
}
