/*
 * Two callbacks: one for the count-down pop-up and one for a limit tip chosen by
 * AccountLimitTipEnum.
 */
package com.taptap.antiaddiction.uiinterface;

/**
 * Implemented by the game to show the tips of the play-time control.
 */
public interface AntiAddictionPlatformInter {
    void showCountTimePop(String title, String description, int seconds, int strictType);

    /**
     * extra is untyped, so the implementation must know what each tip kind passes in it.
     */
    void showAccountLimitTip(AccountLimitTipEnum tipEnum, String title, String description, int strictType, Object extra);
}
