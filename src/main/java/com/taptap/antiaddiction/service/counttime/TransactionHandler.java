/*
 * Dispatches the count-time thread's messages to an InteractiveOperation, so every callback runs
 * on the Looper passed to the constructor. Once started, message 0 reschedules itself every 120
 * seconds, and message 1 repeats each second with the same tip until countDown returns true; the
 * others run once. The 0 loop only stops when its pending messages are removed from this handler.
 */
package com.taptap.antiaddiction.service.counttime;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.taptap.antiaddiction.entity.ThreeTuple;

/**
 * 计时线程的消息处理：
 * 0 计时同步（每120秒一次），1 倒计时（每秒一次，直到弹框），2 同步服务器时间，
 * 3 停止倒计时并同步，4 时间用完，5 登出
 */
public class TransactionHandler extends Handler {
    private static final long COUNT_TIME_INTERVAL = 120 * 1000;
    private static final long COUNT_DOWN_INTERVAL = 1000;

    private final InteractiveOperation interactiveOperation;

    public interface InteractiveOperation {
        void countTime();

        boolean countDown(String title, String description, int strictType);

        void updateServerTime();

        void stopCountDownTimerAndUpdateServerTime();

        void childTimeRunout(int strictType);

        void logout();
    }

    public TransactionHandler(Looper looper, InteractiveOperation interactiveOperation) {
        super(looper);
        this.interactiveOperation = interactiveOperation;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                interactiveOperation.countTime();
                // Scheduled after countTime returns, so each interval is measured from the end of
                // one sync, not its start.
                sendEmptyMessageDelayed(0, COUNT_TIME_INTERVAL);
                break;
            case 1:
                // obj must be a ThreeTuple of title, description and strict type; anything else
                // makes this cast throw ClassCastException.
                ThreeTuple<String, String, Integer> tip = (ThreeTuple<String, String, Integer>) msg.obj;
                // false resends the same tip one second later; true ends the count-down loop.
                if (!interactiveOperation.countDown(tip.firstParam, tip.secondParam, tip.thirdParam)) {
                    sendMessageDelayed(obtainMessage(1, tip), COUNT_DOWN_INTERVAL);
                }
                break;
            case 2:
                interactiveOperation.updateServerTime();
                break;
            case 3:
                interactiveOperation.stopCountDownTimerAndUpdateServerTime();
                break;
            case 4:
                // obj must be an Integer strict type; a null obj throws on unboxing.
                interactiveOperation.childTimeRunout((Integer) msg.obj);
                break;
            case 5:
                interactiveOperation.logout();
                break;
            default:
                break;
        }
    }
}
