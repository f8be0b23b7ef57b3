/*
 * Empty abstract subtype of PrinterAccessor that adds no members or behavior.
 */
package com.melbebex.www.jcprintersdk;

public abstract class AbstractPrinterDevice extends PrinterAccessor {
}
