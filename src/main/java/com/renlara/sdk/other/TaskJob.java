package com.renlara.sdk.other;

/**
 * One run of a task: calls its execute with the args, then hands the result to onResult, or the
 * failure to onError.
 */
public final class TaskJob implements Runnable {

    private final BaseTask task;

    private final String tag;

    private final Object[] args;

    public TaskJob(BaseTask task, String tag, Object[] args) {
        this.task = task;
        this.tag = tag;
        this.args = args;
    }

    public String getTag() {
        return tag;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public void run() {
        try {
            task.onResult(task.execute(args), this);
        }
        catch (Exception e) {
            task.onError(String.valueOf(e));
        }
    }
}
