/*
 * Gson-mapped server config. AntiAddictionSettings caches it as JSON with a bundled default, and
 * TimeUtil matches holidays as yyyy-MM-dd text.
 */
package com.taptap.antiaddiction.entity;

import java.util.List;
import java.util.Map;

public class CommonConfig {
    public ChildProtectedConfig childProtectedConfig;
    /**
     * 节假日，如 "2026-10-01"
     */
    public List<String> holidays;
    /**
     * 提示文案：账号类型 -> 提示类型 -> [标题, 描述]
     */
    public Map<String, Map<String, String[]>> tipTexts;
    /**
     * 是否上传所有账号（包括账号类型4）的游戏时长
     */
    public boolean uploadAllData;
}
