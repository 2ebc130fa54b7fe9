/*
 * A runnable that runs a named call with fixed arguments on a dispatcher and can be posted again
 * with a stored delay. run hands itself to the owner's invoke, and TaskHandler calls reschedule
 * once a result has been delivered.
 */
package unnamed;

import com.renlara.sdk.other.TaskDispatcher;

public final class DelayedTask implements Runnable
{
    private String name;
    private Object[] args;
    private int delay;
    /**
     * Once cancel has set this, reschedule does nothing.
     */
    private boolean cancelled;
    private int counter;
    private TaskDispatcher owner;

    public DelayedTask(final TaskDispatcher owner, final String name, final Object... args)
    {
        this.owner = owner;
        this.name = name;
        this.args = args;
    }

    public static String getName(final DelayedTask task)
    {
        return task.name;
    }

    public static int getDelay(final DelayedTask task)
    {
        return task.delay;
    }

    public final void cancel()
    {
        this.cancelled = true;
        TaskDispatcher.untrack(this.owner, this);
    }

    public final void setDelay(final int delay)
    {
        this.delay = delay;
    }

    public final void reschedule()
    {
        if (!this.cancelled)
        {
            ++this.counter;
            // The task reposts itself with the stored delay only while the counter is negative
            // after the increment; otherwise it is untracked from the owner.
            if (this.counter < 0)
            {
                TaskDispatcher.getHandler(this.owner).postDelayed(this, this.delay);
            }
            else
            {
                TaskDispatcher.untrack(this.owner, this);
            }
        }
    }

    @Override
    public final void run()
    {
        TaskDispatcher.invoke(this.owner, this.name, this, this.args);
    }
}
