/*
 * Deletes one named file from the app's private file directory when run, if the file exists.
 */
package unnamed;

import android.content.Context;

import java.io.File;

final class FileDeleter implements Runnable
{
    private String fileName;
    private Context context;

    FileDeleter(final FileCache owner, final Context context, final String fileName)
    {
        this.context = context;
        this.fileName = fileName;
    }

    @Override
    public final void run()
    {
        final File fileStreamPath = this.context.getFileStreamPath(this.fileName);
        if (fileStreamPath != null && fileStreamPath.exists())
        {
            // The result of delete is not checked.
            fileStreamPath.delete();
        }
    }
}
