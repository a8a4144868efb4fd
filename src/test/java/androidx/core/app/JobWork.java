package androidx.core.app;

import android.content.Intent;

/** Host side: runs one scheduled work item as the job scheduler would (onHandleWork is protected). */
public final class JobWork {
    private JobWork() {}

    public static void run(JobIntentService service, Intent work) {
        service.onHandleWork(work);
    }
}
