/*
 * Stand-in for the printer vendor SDK's service: the SDK is served by no registry and the printer
 * is a device. Its binder connects a USB port only when UsbManager lists a device at that path and
 * the app holds permission for it; while connected, each write appends its bytes to
 * printer-out.bin in the app's files folder, so what was printed can be read back. Writes fail
 * while nothing is connected. Every answer comes on the main thread.
 */
package net.posprinter.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.UiExecute;

public class PosprinterService extends Service {

    private static final String OUTPUT_FILE = "printer-out.bin";

    private final PrinterBinder binder = new PrinterBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final class PrinterBinder extends Binder implements IMyBinder {
        private final Handler main = new Handler(Looper.getMainLooper());
        private String port;

        @Override
        public void connectUsbPort(Context context, String usbPath, UiExecute ui) {
            UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            UsbDevice dev = usb == null || usbPath == null ? null : usb.getDeviceList().get(usbPath);
            port = dev != null && usb.hasPermission(dev) ? usbPath : null;
            answer(ui, port != null);
        }

        @Override
        public void disconnectCurrentPort(UiExecute ui) {
            port = null;
            answer(ui, true);
        }

        @Override
        public void writeDataByYouself(UiExecute ui, ProcessData data) {
            send(data == null ? null : data.processDataBeforeSend(), ui);
        }

        @Override
        public void write(byte[] data, UiExecute ui) {
            send(Collections.singletonList(data), ui);
        }

        private void send(List<byte[]> parts, UiExecute ui) {
            if (port == null || parts == null) {
                answer(ui, false);
                return;
            }
            File out = new File(getFilesDir(), OUTPUT_FILE);
            try (FileOutputStream stream = new FileOutputStream(out, true)) {
                for (byte[] part : parts) {
                    if (part != null) stream.write(part);
                }
                answer(ui, true);
            } catch (IOException e) {
                answer(ui, false);
            }
        }

        private void answer(final UiExecute ui, final boolean ok) {
            if (ui == null) return;
            main.post(() -> {
                if (ok) ui.onsucess();
                else ui.onfailed();
            });
        }
    }
}
