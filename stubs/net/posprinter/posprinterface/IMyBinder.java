/*
 * Stand-in for the printer vendor SDK's binder interface: only the calls XPrinterHelper makes.
 * PosprinterService's binder implements it. See PosprinterService.
 */
package net.posprinter.posprinterface;

import android.content.Context;

public interface IMyBinder {
    void connectUsbPort(Context context, String usbPath, UiExecute ui);

    void disconnectCurrentPort(UiExecute ui);

    void writeDataByYouself(UiExecute ui, ProcessData data);

    void write(byte[] data, UiExecute ui);
}
