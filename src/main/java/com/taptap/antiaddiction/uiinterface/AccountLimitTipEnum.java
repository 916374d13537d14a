/*
 * Kinds of limit tip passed to showAccountLimitTip.
 */
package com.taptap.antiaddiction.uiinterface;

public enum AccountLimitTipEnum {
    STATE_QUIT_TIP,
    STATE_CHILD_QUIT_TIP
}
