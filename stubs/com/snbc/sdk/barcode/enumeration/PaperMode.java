// Stand-in for the SNBC barcode library's paper modes.
package com.snbc.sdk.barcode.enumeration;

public enum PaperMode {
    MarkSensing, WebSensing, Continue
}
