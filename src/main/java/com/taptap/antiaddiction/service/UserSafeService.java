/*
 * Hands out copies of the current user from AntiAddictionCore and changes that user's remaining
 * time, doing every read or write while holding the UserService class lock. Each method is also
 * synchronized on UserSafeService.class, so that lock is always taken first and the UserService
 * class lock second.
 */
package com.taptap.antiaddiction.service;

import com.taptap.antiaddiction.core.AntiAddictionCore;
import com.taptap.antiaddiction.entity.AntiUserInfo;

/**
 * 以线程安全的方式访问当前用户
 * 修改remainTime等数据需要在UserService.class上同步
 * clone一个AntiUserInfo来返回给开发者
 */
public class UserSafeService {
    public static synchronized AntiUserInfo cloneUser(){
        synchronized (UserService.class){
            AntiUserInfo md = AntiAddictionCore.getCurrentUser();
            if (md != null){
                // The caller gets md.clone() rather than the shared object, and gets null when no
                // user is current.
                return md.clone();
            }
        }
        return null;
    }

    /**
     * @param remainTime
     */
    public static synchronized void updateRemainTime(int remainTime){
        synchronized (UserService.class) {
            AntiUserInfo md = AntiAddictionCore.getCurrentUser();
            // Nothing changes when no user is current.
            if (md != null){
                md.updateRemainTime(remainTime);
            }
        }
    }

    /**
     * @param remainTime
     */
    public static synchronized void resetRemainTime(int remainTime){
        synchronized (UserService.class) {
            AntiUserInfo md = AntiAddictionCore.getCurrentUser();
            if (md != null){
                md.resetRemainTime(remainTime);
            }
        }
    }

}
