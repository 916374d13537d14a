/*
 * Server reply to a play-log upload: time left, limit type and tip text.
 */
package com.taptap.antiaddiction.entity;

public class SubmitPlayLogResult {
    /**
     * 剩余时长，单位秒
     */
    public int remainTime;
    /**
     * 0 不限制，1 夜间限制，2 时长用完
     */
    public int restrictType;
    public String title;
    public String description;
}
