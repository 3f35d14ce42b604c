/*
 * Stand-in for the printer vendor SDK's result callback (the SDK is served by no registry):
 * only the members XPrinterHelper uses. See PosprinterService.
 */
package net.posprinter.posprinterface;

public interface UiExecute {
    void onsucess();

    void onfailed();
}
