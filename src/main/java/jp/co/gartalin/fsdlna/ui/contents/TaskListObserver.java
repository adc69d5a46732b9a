/*
 * Relays a DlnaTaskInfo's progress and finish callbacks to a ProgressDialog. Callbacks are turned
 * into messages for a TaskProgressHandler, and that handler updates the dialog's text and bar,
 * then dismisses it and reports any error. The handler is created with no Looper argument, so it
 * binds to the thread that builds this observer, and every dialog change runs on that thread.
 * State is split: lastNum lives in the observer to filter repeats, while the dialog, task name and
 * notes live in the handler.
 */
package jp.co.gartalin.fsdlna.ui.contents;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.util.Pair;

import java.util.Locale;

import jp.co.gartalin.fsdlna.R;
import jp.co.gartalin.fsdlna.logic.DlnaTaskInfo;
import jp.co.gartalin.fsdlna.logic.TaskObserver;
import jp.co.gartalin.fsdlna.ui.Logger;
import jp.co.gartalin.fsdlna.ui.UiUtils;

/**
 * Observer class for {@link DlnaTaskInfo}.<br>
 * 
 */
class TaskListObserver implements TaskObserver {

    private static final String CLASS_NAME = TaskListObserver.class.getSimpleName();

    private TaskProgressHandler taskProgressHandler;

    /**
     * Last numerator forwarded. It starts at 0, so a first report with num 0 sends no message.
     */
    private long lastNum;

    TaskListObserver(ProgressDialog pdialog, int count, String taskName, String notes) {
        Logger.v();

        taskProgressHandler = new TaskProgressHandler(pdialog, taskName, notes);
    }

    // ========================================
    // @@@ implements TaskObserver
    // ----------------------------------------

    @Override
    public void progressChanged(DlnaTaskInfo task, long num, long denom) {
        // Repeated reports of the same numerator are dropped, so the dialog is redrawn only when
        // progress actually moves.
        if (num != lastNum) {
            Logger.v("lastNumerator: %d, numerator: %d, denominator: %d", lastNum, num, denom);
            lastNum = num;

            Message msg = taskProgressHandler.obtainMessage(TaskProgressHandler.PROGRESS_CHANGED, task);
            taskProgressHandler.sendMessage(msg);
        }
    }

    @Override
    public void taskFinished(DlnaTaskInfo task, Throwable errorCaught) {
        Logger.v(task);

        // Detaches before posting, so this observer is not kept on the task once it has finished.
        task.removeTaskObserver(this);
        // Message carries a single object, so the task and the possibly null error travel together
        // as a Pair.
        Pair<DlnaTaskInfo, Throwable> pair = Pair.create(task, errorCaught);
        Message msg = taskProgressHandler.obtainMessage(TaskProgressHandler.TASK_FINISHED, pair);
        taskProgressHandler.sendMessage(msg);
    }

    // ========================================
    // @@@ private / protected methods
    // ----------------------------------------

    static void setMessage(ProgressDialog pdialog, String taskName, String notes, int progress, int count) {
        Logger.v("count: %d, remains: %d, progress: %d", count, progress, progress);

        SpannableStringBuilder ss = new SpannableStringBuilder();
        ss.append(pdialog.getContext().getResources().getString(R.string.task_progress_message, taskName));
        ss.append("\n");
        // Start of the counter text. The span below covers only the "progress/count" part.
        int beginIndex = ss.length();
        ss.append(String.format(Locale.getDefault(), "%d/%d", progress, count));
        // ALIGN_OPPOSITE pushes the counter to the far side of its own line, away from the task
        // name line.
        ss.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), beginIndex, ss.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Notes are appended after a blank line. Null or empty notes add nothing.
        if (!TextUtils.isEmpty(notes)) {
            ss.append("\n\n");
            ss.append(notes);
        }

        pdialog.setMessage(ss);
    }

    static void setProgress(ProgressDialog pdialog, DlnaTaskInfo task) {
        // Both values are cast from long to int for the dialog's int-based max and progress.
        int num = (int) task.getNumerator();
        int denom = (int) task.getDenominator();
        Logger.v("num: %d, denom: %d, progress: %d", num, denom, task.getProgress());

        // Max is set before progress, so the progress value is applied against the new range.
        pdialog.setMax(denom);
        pdialog.setProgress(num);
    }

    // ========================================
    // @@@ inner classes
    // ----------------------------------------

    private static class TaskProgressHandler extends Handler {

        private static final int PROGRESS_CHANGED = 0;

        private static final int TASK_FINISHED = 1;

        private ProgressDialog pdialog;

        private String taskName, notes;

        public TaskProgressHandler(ProgressDialog pdialog, String taskName, String notes) {
            this.pdialog = pdialog;
            this.taskName = taskName;
            this.notes = notes;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case PROGRESS_CHANGED:
                DlnaTaskInfo task = (DlnaTaskInfo) msg.obj;
                // Displayed counts are the task's raw values divided by 100. Numerator 2500 and
                // denominator 10000 show as "25/100", while the bar below uses the undivided
                // values.
                int progress = (int) (task.getNumerator() / 100L);
                int count = (int) (task.getDenominator() / 100L);
                
                setMessage(pdialog, taskName, notes, progress, count);
                setProgress(pdialog, task);

                break;

            case TASK_FINISHED:
                @SuppressWarnings("unchecked")
                Pair<DlnaTaskInfo, Throwable> pair = (Pair<DlnaTaskInfo, Throwable>) msg.obj;
                // Runs on the handler's thread, where it is safe to dismiss the dialog.
                taskFinished(pair.first, pair.second);
                break;

            default:
                break;
            }
        }

        private void taskFinished(DlnaTaskInfo task, Throwable errorCaught) {
            // The dialog is dismissed whether or not the task failed.
            pdialog.dismiss();

            // A null error means success, and nothing further is shown.
            if (errorCaught != null) {
                Resources res = pdialog.getContext().getResources();
                String failedMessage = res.getString(R.string.toast_task_failed, taskName);
                UiUtils.handleException(errorCaught, TaskListObserver.CLASS_NAME, pdialog.getContext(), failedMessage);
            }
        }

    }

    // ========================================

}
