/*
 * Night window and daily allowances; TimeUtil picks one of the three second counts by account type
 * and holiday.
 */
package com.taptap.antiaddiction.entity;

public class ChildProtectedConfig {
    /**
     * 夜间限制开始和结束，如 "22:00"、"08:00"
     */
    public String nightStrictStart;
    public String nightStrictEnd;
    /**
     * 每日可玩时长，单位秒
     */
    public int noIdentifyTime;
    public int childHolidayTime;
    public int childCommonTime;
}
