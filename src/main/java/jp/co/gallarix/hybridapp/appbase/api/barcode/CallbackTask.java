/*
 * Completion listener whose run does nothing for either shared instance: RESET_TASK has kind 0 and
 * APPLY_TASK has kind 1, and both switch cases just break.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

public final class CallbackTask implements Runnable {

    public static final CallbackTask RESET_TASK = new CallbackTask(0);
    public static final CallbackTask APPLY_TASK = new CallbackTask(1);

    public final int kind;

    public CallbackTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // No further work is needed on completion
        switch (kind) {
            case 0: {
                break;
            }
            case 1: {
                break;
            }
        }
    }
}
