/*
 * Contract for one push vendor backend; PushFacade keeps a single implementation and forwards each
 * of its static calls to these methods.
 */
package com.calrirex.app;

import android.content.Context;

/** 推送厂商实现；无 SDK 的构建走 noop。 */
public interface IPushBackend {
    void preInit(Context context);

    String initialize(Context context);

    String getClientId(Context context);

    void turnOn(Context context);

    void turnOff(Context context);

    boolean bindAlias(Context context, String alias);

    boolean unBindAlias(Context context, String alias);
}
