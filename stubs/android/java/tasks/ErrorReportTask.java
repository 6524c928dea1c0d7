// Stand-in for the error-report service (its backend action is unknown): the report goes to the log only.
package tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Arrays;

public class ErrorReportTask extends AsyncTask<String, Void, Void> {

    public ErrorReportTask(Context context) {
    }

    @Override
    protected Void doInBackground(String... report) {
        Log.w("ErrorReportTask", Arrays.toString(report));
        return null;
    }
}
