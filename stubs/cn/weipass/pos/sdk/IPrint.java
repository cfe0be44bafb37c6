/*
 * Stand-in for the Weipos POS SDK's printer types (the printer is a device): only the members
 * the app calls.
 */
package cn.weipass.pos.sdk;

public interface IPrint {

    /** Event code reported once a submitted job has printed. */
    int EVENT_OK = 3;

    enum Gravity {
        LEFT, CENTER, RIGHT
    }

    interface OnEventListener {
        void onEvent(int what, String info);
    }

    void setOnEventListener(OnEventListener listener);

    void submitPrint();
}
