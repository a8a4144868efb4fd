package com.miravex.editvideo

import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Intent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler

/** Host side: Robolectric's job scheduler keeps only the JobInfo; this one also keeps the work. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class KeptWorkJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        works.add(work.intent)
        return super.enqueue(job, work)
    }

    companion object {
        val works = ArrayList<Intent>()
    }
}
