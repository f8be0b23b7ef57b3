/*
 * Abstract access point for one printer protocol, holding its protocolVersion and handing out the
 * print task, the information reader and the settings writer.
 */
package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoGetter;
import com.melbebex.www.jcprintersdk.printerInterface.PrinterInfoSetter;

public abstract class PrinterAccessor {
    public int protocolVersion;

    public int getProtocolVersion() {
        return protocolVersion;
    }


    public abstract PrintTask getPrintTask();

    public abstract PrinterInfoGetter getInfoGetter();

    public abstract PrinterInfoSetter getInfoSetter();

}
