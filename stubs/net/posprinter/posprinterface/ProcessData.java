/*
 * Stand-in for the printer vendor SDK's data source for a write: only the member XPrinterHelper
 * uses. See PosprinterService.
 */
package net.posprinter.posprinterface;

import java.util.List;

public interface ProcessData {
    List<byte[]> processDataBeforeSend();
}
