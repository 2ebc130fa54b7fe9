/*
 * Carries one task run for a dispatcher and brings its result back to the dispatcher's handler
 * thread. execute delegates to the owner. onResult stores the result, removes the job from the
 * owner's pending collection under the owner's lock, and posts itself as a message with what 2.
 * TaskHandler turns that message into onComplete and a reschedule of the linked DelayedTask.
 */
package unnamed;

import android.os.Message;

import com.renlara.sdk.other.TaskJob;
import com.renlara.sdk.other.BaseTask;
import com.renlara.sdk.other.TaskDispatcher;

public final class AdTaskMessage extends BaseTask
{
    private Object result;
    /**
     * This is the DelayedTask that TaskHandler reschedules after the result is delivered; null
     * means nothing is rescheduled.
     */
    private DelayedTask task;
    private String name;
    private boolean flag;
    private Object[] args;
    /**
     * It starts true; TaskHandler passes the result to onComplete only while this is true.
     */
    private boolean enabled = true;
    private TaskDispatcher owner;

    public AdTaskMessage(final TaskDispatcher owner)
    {
        this.owner = owner;
    }

    @Override
    public Object execute(final Object... array)
    {
        return this.owner.execute(array);
    }

    @Override
    public void onResult(final Object result, final TaskJob job)
    {
        // The result is stored before the message is posted, so the handler reads it through
        // getResult.
        this.result = result;
        // The owner's pending collection is changed only while holding the owner's lock.
        synchronized (TaskDispatcher.getLock(this.owner))
        {
            TaskDispatcher.getPending(this.owner).remove(job);
        }
        final Message obtainMessage = TaskDispatcher.getHandler(this.owner).obtainMessage();
        obtainMessage.what = 2;
        obtainMessage.obj = this;
        obtainMessage.sendToTarget();
        TaskDispatcher.track(this.owner, this);
    }

    @Override
    public void onError(final String s)
    {
        super.onError(s);
        // After the base handling, the error text is also passed to the owner.
        this.owner.reportError(s);
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public Object getResult()
    {
        return this.result;
    }

    public String getName()
    {
        return this.name;
    }

    public Object[] getArgs()
    {
        return this.args;
    }

    public static boolean getFlag(final AdTaskMessage adTaskMessage)
    {
        return adTaskMessage.flag;
    }

    public static Object[] getArgs(final AdTaskMessage adTaskMessage)
    {
        return adTaskMessage.args;
    }

    public static String getName(final AdTaskMessage adTaskMessage)
    {
        return adTaskMessage.name;
    }

    public static void setTask(final AdTaskMessage adTaskMessage, final DelayedTask task)
    {
        adTaskMessage.task = task;
    }

    public static void setName(final AdTaskMessage adTaskMessage, final String name)
    {
        adTaskMessage.name = name;
    }

    public static void setFlag(final AdTaskMessage adTaskMessage, final boolean flag)
    {
        adTaskMessage.flag = flag;
    }

    public static void setArgs(final AdTaskMessage adTaskMessage, final Object[] args)
    {
        adTaskMessage.args = args;
    }

    public static DelayedTask getTask(final AdTaskMessage adTaskMessage)
    {
        return adTaskMessage.task;
    }
}
