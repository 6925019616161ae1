/*
 * Runs named background workers that each drain a message queue by calling one reflectively bound
 * callback method. Workers live in a name-keyed map held by the getInstance() container, so
 * getWorker, wakeAll and destroy go through that map, as do cancelAll and resumeAll when called on
 * the container. Producers call enqueue, which adds to pendingQueue under queueLock and signals
 * wakeCondition. The run loop holds waitLock for a whole pass, pulls messages through takeNext and
 * feeds them to the callback until the queue empties or a pause or cancel is seen, then waits
 * again. A worker needs setCallback and startWorker before it processes anything.
 */
package com.galnovio.wonderfie.image;

import android.os.Environment;
import android.text.TextUtils;

import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.manager.NetworkMonitor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WorkerThread extends Thread {
    /**
     * Container whose workers map is the registry; in this class only that map of the instance is
     * used.
     */
    private static WorkerThread instance;
    private String name;
    /**
     * Name-to-worker registry, filled only on the container; created lazily by whichever method
     * first finds it null and guarded by synchronizing on the map itself.
     */
    private Map<String, WorkerThread> workers;

    /**
     * Checked at the start of every pass; if any required resource is missing, the pass leaves the
     * queue untouched and the worker goes back to waiting.
     */
    boolean needNetwork;
    boolean needWifi;
    boolean needSdcard;

    Object callbackTarget;
    Method callbackMethod;
    /**
     * waitLock is held by run for a whole pass and released only inside await, so a signal from
     * wakeUp or enqueue reaches the worker only while it is actually waiting.
     */
    final Lock waitLock;
    /**
     * Guards pendingQueue only; readyQueue is read and trimmed only through takeNext, which run
     * calls.
     */
    final Lock queueLock;
    final Condition wakeCondition;

    /**
     * Message fed to the callback when a pass finds nothing queued; getWorker gives each new
     * worker an empty map.
     */
    Map<String, Object> defaultData;

    final Vector<Map<String, Object>> readyQueue;
    Vector<Map<String, Object>> pendingQueue;
    MessagePairCallback finishListener;

    boolean paused;
    boolean looping;
    /**
     * Wait timeouts used by run: waitSeconds while the screen is off, waitMinutes (passed to await
     * as seconds) while it is on; zero means an untimed wait.
     */
    int waitMinutes;
    int waitSeconds;

    private boolean stopped;
    /**
     * Set by cancel, read after each callback, and cleared by run before the next wait.
     */
    private boolean cancelRequested;

    public WorkerThread() {
        super();
        stopped = false;
        waitLock = new ReentrantLock();
        queueLock = new ReentrantLock();
        wakeCondition = waitLock.newCondition();
        readyQueue = new Vector<Map<String, Object>>();
        pendingQueue = new Vector<Map<String, Object>>();
        paused = false;
        looping = false;
        cancelRequested = false;
    }

    /*
     * 唤醒所有worker线程
     * */
    public static void wakeAll() {
        WorkerThread container = WorkerThread.getInstance();
        if (container.workers == null) {
            container.workers = new HashMap<String, WorkerThread>();
        }
        synchronized (container.workers) {
            // A worker in the middle of a pass holds waitLock, so its wakeUp finds the lock taken
            // and that worker gets no signal.
            for (WorkerThread w : container.workers.values()) {
                Log.logDebug(container.getClass(), "notify thread:" + w.name);
                w.wakeUp();
            }
        }
    }

    /*
    * 取消所有worker线程的当前处理
    * */
    public void cancelAll() {
        // Only the container's map holds workers, so on a worker obtained from getWorker this
        // finds an empty map and cancels nothing.
        if (workers == null) {
            workers = new HashMap<String, WorkerThread>();
        }
        synchronized (workers) {
            for (WorkerThread w : workers.values()) {
                w.cancel();
            }
        }
    }

    public void cancel() {
        // A worker mid-pass stops after its current callback returns; an idle worker is woken,
        // runs one callback (a queued message or defaultData) and then leaves the pass because the
        // flag is set.
        cancelRequested = true;
        wakeUp();
    }

    /*
     * 按名称获取worker线程，不存在则创建
     * */
    public static WorkerThread getWorker(String workerName) {
        // A null or empty name is replaced by a random one, e.g. "" becomes "work__" plus a number
        // from 0 to 9999 and null becomes "work_null_" plus one, so such calls normally register a
        // fresh worker.
        if (TextUtils.isEmpty(workerName)) {
            String tag = "work_" + workerName;
            workerName = tag + "_" + (int) (Math.random() * 10000.0);
        }
        WorkerThread container = WorkerThread.getInstance();
        if (container.workers == null) {
            container.workers = new HashMap<String, WorkerThread>();
        }
        // Lookup and insert share one synchronized block, so two callers asking for the same name
        // get the same instance.
        synchronized (container.workers) {
            WorkerThread worker;
            if ((worker = container.workers.get(workerName)) == null) {
                worker = new WorkerThread();
                worker.defaultData = new HashMap<String, Object>();
                worker.name = workerName;
                container.workers.put(workerName, worker);
            }
            return worker;
        }
    }

    public static WorkerThread getInstance() {
        if (instance == null) {
            instance = new WorkerThread();
        }
        return instance;
    }

    /*
     * 从队列中取出下一个任务
     * */
    public Map<String, Object> takeNext() {
        // pendingQueue is moved into readyQueue, in arrival order, only when readyQueue is empty.
        // If queueLock is not free within 50 microseconds (an enqueue holds it), nothing moves and
        // this call can return null while messages are still pending.
        if (readyQueue.size() == 0) {
            try {
                if (queueLock.tryLock(50, TimeUnit.MICROSECONDS)) {
                    try {
                        readyQueue.addAll(pendingQueue);
                        pendingQueue.clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        queueLock.unlock();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Map<String, Object> msg = null;
        // Hands back the oldest ready message and removes it, or null when none is ready.
        if (readyQueue.size() != 0) {
            msg = readyQueue.firstElement();
            if (msg != null) {
                try {
                    readyQueue.remove(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return msg;
    }

    /*
      * 进入线程唤醒状态
      * */
    public void wakeUp() {
        try {
            // Succeeds only while run is parked in await, because run holds waitLock for the whole
            // pass; otherwise no signal is sent and the worker relies on its own pendingQueue
            // check before waiting.
            if (waitLock.tryLock(50, TimeUnit.MICROSECONDS)) {
                try {
                    Log.logWarning(getClass(), "notify");
                    wakeCondition.signal();
                } catch (Exception e) {
                    Log.logWarning(getClass(), "InterruptedException");
                } finally {
                    Log.logWarning(getClass(), "notifyMsg unlock");
                    waitLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /*
    * 将任务加入到队列中，唤醒线程
    * */
    public void enqueue(final Map<String, Object> msg) {
        try {
            // Waits for queueLock, which the worker holds only while moving pending messages.
            queueLock.lock();
            try {
                pendingQueue.add(msg);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                queueLock.unlock();
            }
            // Same wake step as wakeUp, taken after queueLock is released so that the woken worker
            // can move the new message at once.
            if (waitLock.tryLock(50, TimeUnit.MICROSECONDS)) {
                try {
                    Log.logWarning(getClass(), "notify");
                    wakeCondition.signal();
                } catch (Exception e) {
                    Log.logWarning(getClass(), "InterruptedException");
                } finally {
                    Log.logWarning(getClass(), "notifyMsg unlock");
                    waitLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /*
    * 暂停线程
    * */
    public void pause() {
        // Stops the current pass after its running callback, and makes later passes skip the queue
        // until resumeWorker or resumeAll clears the flag.
        paused = true;
        wakeUp();
    }

    /**
     * Like cancelAll, this reaches the workers only when called on the container.
     */
    public void resumeAll() {
        if (workers == null) {
            workers = new HashMap<String, WorkerThread>();
        }
        synchronized (workers) {
            for (WorkerThread w : workers.values()) {
                w.paused = false;
                w.wakeUp();
            }
        }
    }

    /*
     * 线程唤醒
     * */
    public void resumeWorker() {
        paused = false;
        wakeUp();
    }

    public void setDefaultData(Map<String, Object> defaultData) {
        this.defaultData = defaultData;
    }


    /*
    * 设置回调函数,用于处理每条消息
    * */
    public void setCallback(final Object callbackTarget, String callbackSelector) {
        this.callbackTarget = callbackTarget;
        // The callback must be a public method, inherited ones included, taking (Map, Map); run
        // passes null as the first argument and the message as the second. If the lookup fails,
        // callbackMethod is null and each invocation in run throws a NullPointerException, which
        // run's RuntimeException catch prints.
        Class cls = callbackTarget.getClass();
        Class[] argsType = new Class[2];
        argsType[0] = Map.class;
        argsType[1] = Map.class;
        Method target = null;
        try {
            target = cls.getMethod(callbackSelector, argsType);
        } catch (NoSuchMethodException e) {
            Log.logWarning(WorkerThread.class, "callback method not found:" + callbackSelector);
            e.printStackTrace();
        } catch (RuntimeException e) {
            Log.logWarning(WorkerThread.class, "callback method lookup failed:" + callbackSelector);
            e.printStackTrace();
        }
        callbackMethod = target;
    }

    public void setNeedNetwork(boolean needNetwork) {
        this.needNetwork = needNetwork;
    }

    public void setNeedWifi(boolean needWifi) {
        this.needWifi = needWifi;
    }

    public void setNeedSdcard(boolean needSdcard) {
        this.needSdcard = needSdcard;
    }

    public void setFinishListener(MessagePairCallback finishListener) {
        this.finishListener = finishListener;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setWaitMinutes(int value) {
        // waitSeconds is derived only while it is still zero, e.g. setWaitMinutes(2) on a fresh
        // worker gives waitSeconds 120; later calls change waitMinutes alone.
        waitMinutes = value;
        if (waitSeconds == 0) {
            waitSeconds = value * 60;
        }

    }

    /*
    * 线程执行,循环处理队列中的消息
    * */
    @Override
    public void run() {
        while (!stopped) {
            boolean skip = false;
            Map<String, Object> msg;
            // Held until await or the unlock at the end of the iteration, which is why wakeUp's
            // tryLock fails while work is in progress.
            waitLock.lock();
            if (needNetwork && !ScreenUtils.isNetworkAvailable()) {
                Log.logWarning(WorkerThread.class, "network not available, wait ");
                skip = true;
            }
            if (needSdcard && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Log.logWarning(WorkerThread.class, "sdcard not available, wait ");
                skip = true;
            }
            if (needWifi && !NetworkMonitor.getInstance().isWifiConnected()) {
                Log.logWarning(WorkerThread.class, "wifi not available, wait ");
                skip = true;
            }
            if (paused) {
                skip = true;
            }
            if (!skip) {
                // With nothing queued, defaultData is fed once, then the inner loop keeps taking
                // messages until takeNext returns null.
                msg = this.takeNext();
                if (msg == null) {
                    msg = defaultData;
                }
                while (msg != null) {
                    Method m = this.callbackMethod;
                    Object target = callbackTarget;
                    Object[] args = {null, msg};
                    try {
                        Log.logWarning(JsonUtils.class, "method:" + m);
                        m.invoke(target, args);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    // Checked between callbacks, so pause, cancel and destroy(true) take effect
                    // between messages, never during one.
                    if (paused || cancelRequested) {
                        break;
                    }
                    msg = this.takeNext();
                }

            }
            // With looping set, a pass that was neither paused nor cancelled ends the thread after
            // notifying finishListener; a finished thread cannot be started again, since
            // Thread.start runs only once.
            if (!cancelRequested && !paused && looping) {
                if (finishListener != null) {
                    finishListener.handle(null, null);
                }
                break;
            }
            cancelRequested = false;
            if (waitSeconds == 0) {
                waitSeconds = waitMinutes * 60;
            }
            // Example: waitMinutes 3 with waitSeconds 0 gives a 180-second wait with the screen
            // off, and a 3-second wait with the screen on.
            int waitSec = 0;
            if (!ScreenUtils.isScreenOn()) {
                waitSec = waitSeconds;
            }
            else {
                waitSec = waitMinutes;
            }
            try {
                // A zero timeout selects an untimed await, which needs a signal from wakeUp,
                // enqueue or destroy to end.
                if (waitSec == 0) {
                    // Messages that arrived during the pass are handled without waiting.
                    if (skip || paused || pendingQueue.isEmpty()) {
                        wakeCondition.await();
                    }
                }
                else {
                    // Timed waits return even without a signal, so network, sdcard, wifi and pause
                    // are re-checked on that interval.
                    wakeCondition.await(waitSec, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Log.logWarning(WorkerThread.class, "InterruptedException");
            }
            waitLock.unlock();
        }
    }

    public void destroy(boolean immediately) {
        // immediately also pauses, so a running pass stops after its current callback; otherwise
        // the pass keeps draining the queue. run exits the next time it checks stopped, and
        // removing the name from the registry lets getWorker create a new worker under it.
        if (immediately) {
            paused = true;
        }
        stopped = true;
        wakeUp();
        WorkerThread container = WorkerThread.getInstance();
        String workerName = this.name;
        if (container.workers == null) {
            container.workers = new HashMap<String, WorkerThread>();
        }
        synchronized (container.workers) {
            container.workers.remove(workerName);
        }
    }

    public void startWorker() {
        // A thread whose run has returned is not alive either, and the IllegalThreadStateException
        // that start then throws is caught and printed.
        if (!isAlive()) {
            Log.logWarning(WorkerThread.class, "worker thread start");
            try {
                start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.logWarning(WorkerThread.class, "worker thread already start");
        }
    }

}
