/*
 * Stand-in for versionchecklib (not served): the update dialog's confirm button.
 */
package com.allenliu.versionchecklib.callback;

public interface CommitClickListener {
    void onCommitClick();
}
