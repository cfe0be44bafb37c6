package com.nortalor.utils.bluetooth;

/**
 * The printer command sets; this app drives ESC printers.
 */
public enum PrinterCommand {
    ESC, TSC, CPCL
}
