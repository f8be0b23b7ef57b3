/*
 * Lazily creates one shared instance and returns it typed as BasePrintJob.
 */
package com.melbebex.www.jcprintersdk;

/**
 * 打印任务单例
 */
public class PrintTaskSingleton extends BasePrintJob {

    public static PrintTaskSingleton instance;

    public static BasePrintJob getInstance() {
        if (instance == null) {
            // Locks on BasePrintJob.class rather than this class, so creation is serialised with
            // any other code locking that class.
            synchronized (BasePrintJob.class) {
                if (instance == null) {
                    instance = new PrintTaskSingleton();
                }
            }
        }
        return instance;
    }



}
