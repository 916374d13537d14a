/*
 * Mutable user record whose remainTime counts down in seconds as play time is deducted.
 */
package com.taptap.antiaddiction.entity;

public class AntiUserInfo implements Cloneable {
    public String userId;
    public int accountType;
    /**
     * 剩余时长，单位秒
     */
    public int remainTime;
    public String game;

    @Override
    public AntiUserInfo clone() {
        try {
            return (AntiUserInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public void updateRemainTime(int seconds) {
        // No lower bound: 30 minus 45 leaves -15.
        remainTime -= seconds;
    }

    public void resetRemainTime(int remainTime) {
        this.remainTime = remainTime;
    }
}
