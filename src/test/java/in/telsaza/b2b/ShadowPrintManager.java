/*
 * Replaces PrintManager.print so a test can see that printing was asked for: each call appends the
 * job name, and nothing is printed.
 */
package in.telsaza.b2b;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Host side: Robolectric has no print service; this PrintManager records the jobs it is given. */
@Implements(PrintManager.class)
public class ShadowPrintManager {
    final List<String> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        jobs.add(name);
        // Callers get null, not a PrintJob.
        return null;
    }
}
