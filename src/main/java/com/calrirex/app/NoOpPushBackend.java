/*
 * Push backend that does nothing, used by PushFacade when no provider is configured or the vendor
 * class cannot be loaded. Client ids come back as empty strings and alias calls report failure.
 */
package com.calrirex.app;

import android.content.Context;

/** 未集成厂商 SDK 时的空实现。 */
public final class NoOpPushBackend implements IPushBackend {

    @Override
    public void preInit(Context context) {
    }

    @Override
    public String initialize(Context context) {
        return "";
    }

    @Override
    public String getClientId(Context context) {
        return "";
    }

    @Override
    public void turnOn(Context context) {
    }

    @Override
    public void turnOff(Context context) {
    }

    @Override
    public boolean bindAlias(Context context, String alias) {
        return false;
    }

    @Override
    public boolean unBindAlias(Context context, String alias) {
        return false;
    }
}
