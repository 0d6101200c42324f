package com.valnera.superiortrees.lifecycle;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Wraps an executor so that every task is tied to the session in which it was submitted: a task
 * that reaches the delegate after the session ended is dropped by TansLifecycleGuards.
 */
public final class GuardedExecutorService extends AbstractExecutorService {
    private final ExecutorService delegate;
    private final String source;

    public GuardedExecutorService(ExecutorService delegate, String source) {
        this.delegate = delegate;
        this.source = source;
    }

    /**
     * Empties a ThreadPoolExecutor delegate's queue and returns how many tasks it held; any other
     * delegate gives 0.
     */
    public int purgeQueuedTasks() {
        if (!(delegate instanceof ThreadPoolExecutor threadPoolExecutor)) {
            return 0;
        }
        int size = threadPoolExecutor.getQueue().size();
        threadPoolExecutor.getQueue().clear();
        threadPoolExecutor.purge();
        return size;
    }

    @Override
    public void execute(Runnable command) {
        delegate.execute(TansLifecycleGuards.guardRunnableForCurrentSession(command, source));
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return delegate.submit(TansLifecycleGuards.guardCallableForCurrentSession(task, source));
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return delegate.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return delegate.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.awaitTermination(timeout, unit);
    }
}
