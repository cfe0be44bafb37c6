/*
 * Stand-in for the Gprinter command SDK (not served): only the cash-drawer pin choice the app
 * uses with EscCommand.addGeneratePlus.
 */
package com.tools.command;

public class LabelCommand {

    public enum FOOT {
        F2(0), F5(1);

        private final byte value;

        FOOT(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }
}
