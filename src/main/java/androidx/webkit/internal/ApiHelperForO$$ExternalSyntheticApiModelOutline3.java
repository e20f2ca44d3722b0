/*
 * Static helpers that build platform objects directly, returning a JobInfo.TriggerContentUri or a
 * fresh TracingConfig.Builder to callers.
 */
package androidx.webkit.internal;

import android.app.job.JobInfo;
import android.net.Uri;
import android.webkit.TracingConfig;

public final /* synthetic */ class ApiHelperForO$$ExternalSyntheticApiModelOutline3 {
    public static /* synthetic */ void m_2() {
    }

    public static /* synthetic */ JobInfo.TriggerContentUri m(Uri uri, int flags) {
        // Passes uri and flags to the constructor unchanged, without checks.
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static /* synthetic */ TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }
}
