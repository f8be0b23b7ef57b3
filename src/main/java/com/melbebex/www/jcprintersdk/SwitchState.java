/*
 * Holds one shared on/off flag, created lazily on the first getInstance call and read or changed
 * through getEnabled and setEnabled. The flag starts true, and it is volatile so a write from one
 * thread is visible to reads in others.
 */
package com.melbebex.www.jcprintersdk;

/**
 * 开关状态类
 *
 */
public class SwitchState {
    /**
     * 单例对象
     */
    public static SwitchState instance;

    /**
     * 开关是否打开的标记，true为打开，false为关闭
     */
    public volatile boolean enabled = true;

    /**
     * 获取开关单例对象
     *
     * @return 返回开关单例对象
     */
    public static SwitchState getInstance() {
        if (instance == null) {
            instance = new SwitchState();
        }
        return instance;
    }

    /**
     * 获得开关状态
     *
     * @return true：打开，false：关闭
     */
    public boolean getEnabled() {
        return this.enabled;
    }

    /**
     * 设置开关状态
     *
     * @param enabled 开关状态标记，true为打开，false为关闭
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
