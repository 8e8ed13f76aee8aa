/*
 * Each forGroup call creates one ThreadGroup, and start runs every Task on a new thread in that
 * group named by the task's getName. Task adds shutdown to Runnable.
 */
package com.sankuai.meituan.lx.helper;

/**
 * 线程工具
 */
public class Threads {

    private ThreadGroup group;

    private Threads(ThreadGroup group) {
        this.group = group;
    }

    /**
     * 以name为线程组
     */
    public static Threads forGroup(String name) {
        return new Threads(new ThreadGroup(name));
    }

    /**
     * 在组内以task.getName()为名启动新线程
     */
    public void start(Task task, boolean daemon) {
        Thread thread = new Thread(group, task, task.getName());
        // The daemon flag must be set before start, or Thread throws IllegalThreadStateException.
        thread.setDaemon(daemon);
        thread.start();
    }

    /**
     * 可停止的任务
     */
    public interface Task extends Runnable {

        void shutdown();

        String getName();
    }
}
