/*
 * Stand-in for the Weipos terminal's contact card reader (a device), holding one card. A run puts
 * the card in the slot with the static insertCard(type, password, memory): type is what check()
 * reports (0x15 a 4442 card, 0x35 a 102 card, anything else an empty slot), password the bytes
 * verify() expects, memory the card's bytes (kept, so writes show in the caller's array). Reads
 * are free; write() and Logic_ModifyPW() need a verify() with the right password since open();
 * a wrong password counts an error.
 */
package cn.weipass.pos.sdk;

import java.util.Arrays;

public class GasCardManager {

    private static final int MAX_ERRORS = 3;

    private static int cardType;
    private static byte[] cardPassword;
    private static byte[] cardMemory;
    private static int errorCount;
    private boolean verified;

    /** Puts a card in the slot (a type that is neither 0x15 nor 0x35 empties it). */
    public static synchronized void insertCard(int type, byte[] password, byte[] memory) {
        cardType = type;
        cardPassword = password;
        cardMemory = memory;
        errorCount = 0;
    }

    public synchronized int open() {
        verified = false;
        return 0;
    }

    public synchronized int close() {
        verified = false;
        return 0;
    }

    private static boolean present() {
        return (cardType == 0x15 || cardType == 0x35) && cardMemory != null;
    }

    public synchronized int check() {
        return present() ? cardType : 0;
    }

    public synchronized byte[] readCardInfo(int addr, int number) {
        if (!present() || addr < 0 || number <= 0 || addr + number > cardMemory.length) {
            return null;
        }
        return Arrays.copyOfRange(cardMemory, addr, addr + number);
    }

    public synchronized int verify(byte[] pwd) {
        if (!present() || errorCount >= MAX_ERRORS) {
            return -1;
        }
        if (Arrays.equals(pwd, cardPassword)) {
            verified = true;
            errorCount = 0;
            return 0;
        }
        verified = false;
        errorCount++;
        return -2;
    }

    public synchronized int write(byte[] pwd, int addr, byte[] data) {
        if (!present() || !verified || !Arrays.equals(pwd, cardPassword)
                || addr < 0 || addr + data.length > cardMemory.length) {
            return -1;
        }
        System.arraycopy(data, 0, cardMemory, addr, data.length);
        return 0;
    }

    /** Fills out[0] with the password tries left. */
    public synchronized int Logic_ReadPWDegree(byte[] out) {
        if (!present()) {
            return -1;
        }
        out[0] = (byte) (MAX_ERRORS - errorCount);
        return 0;
    }

    public synchronized int Logic_ModifyPW(int len, byte[] pwd) {
        if (!present() || !verified) {
            return -1;
        }
        cardPassword = Arrays.copyOf(pwd, len);
        return 0;
    }
}
