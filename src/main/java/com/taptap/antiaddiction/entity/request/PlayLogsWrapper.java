/*
 * Request body for a play-log upload: the game, plus server-clock and local-clock start/end pairs
 * in lists that start empty, so entries can be added directly.
 */
package com.taptap.antiaddiction.entity.request;

import java.util.ArrayList;
import java.util.List;

public class PlayLogsWrapper {
    public String game;
    public PlayLogs playLogs = new PlayLogs();

    public static class PlayLogs {
        /**
         * 每段游戏时间的 [开始, 结束]，单位秒
         */
        public List<List<Long>> serverTimes = new ArrayList<>();
        public List<List<Long>> localTimes = new ArrayList<>();
    }
}
