/*
 * Abstract subclass of PrinterAccessor that adds no members.
 */
package com.melbebex.www.jcprintersdk;

public abstract class PrinterAccessorBase extends PrinterAccessor {


}
