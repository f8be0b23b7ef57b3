// Stand-in for the SNBC barcode library's print directions.
package com.snbc.sdk.barcode.enumeration;

public enum PrinterDirection {
    Normal
}
