/*
 * Stand-in for versionchecklib (not served): the update dialog dismissed without confirming.
 */
package com.allenliu.versionchecklib.callback;

import android.content.DialogInterface;

public interface DialogDismissListener {
    void dialogDismiss(DialogInterface dialog);
}
