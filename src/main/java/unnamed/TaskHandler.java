package unnamed;

import android.os.Handler;
import android.os.Message;

import com.renlara.sdk.other.TaskDispatcher;

/**
 * Runs dispatcher callbacks on this handler's thread. Message 1 dispatches args, and message 2
 * delivers a finished task.
 */
public final class TaskHandler extends Handler
{
    private TaskDispatcher owner;

    public TaskHandler(final TaskDispatcher owner)
    {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(final Message message)
    {
        super.handleMessage(message);
        if (message.what == 1)
        {
            // For what=1, obj must be an Object[] or this cast throws.
            this.owner.dispatch((Object[])message.obj);
        }
        else if (message.what == 2)
        {
            final AdTaskMessage adTaskMessage = (AdTaskMessage)message.obj;
            if (adTaskMessage.isEnabled())
            {
                this.owner.onComplete(adTaskMessage.getResult(), adTaskMessage.getName());
            }
            // The attached repeating task, if any, is rescheduled even when the result was not
            // delivered.
            if (AdTaskMessage.getTask(adTaskMessage) != null)
            {
                AdTaskMessage.getTask(adTaskMessage).reschedule();
            }
        }
    }
}
