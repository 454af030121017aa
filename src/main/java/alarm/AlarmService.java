/*
 * Turns alarm and lock requests into calls of the page's command function and runs them in order.
 * Each public method builds a quoted argument list and goes through sendCommand(String,
 * ValueCallback), which posts to the main looper, enqueues an evaluation and starts it when none
 * is running. Each answer goes to the caller's callback and then starts the next queued entry.
 */
package alarm;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.nordelia.viva.security.SecurityCommunicator;

import java.util.ArrayDeque;

/**
 * Drives the web code in MainActivity's WebView. A command is the argument list of the web code's
 * command function, e.g. "('main.alarmOn')". Commands run one at a time on the main thread: the
 * next is evaluated once the previous answer has been handed to its callback.
 */
public class AlarmService implements AlarmController {
    private static final String FUNCTION = "window.appCommand";
    /**
     * Each constructor call overwrites this, so it holds the service created last; it is null
     * until one exists.
     */
    private static AlarmService instance;

    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    /**
     * Stays true from the start of an evaluation until an answer finds the queue empty; it is
     * touched only in main-thread code.
     */
    private boolean busy;

    public AlarmService(WebView webView) {
        this.webView = webView;
        instance = this;
    }

    public static AlarmService getInstance() {
        return instance;
    }

    public void sendCommand(String cmd) {
        sendCommand(cmd, null);
    }

    public void sendCommand(String cmd, ValueCallback<String> callback) {
        mainHandler.post(() -> {
            // For example, "('main.getLocks')" is evaluated as window.appCommand('main.getLocks');
            // the caller's callback runs before the next command starts.
            queue.add(() -> webView.evaluateJavascript(FUNCTION + cmd, answer -> {
                if (callback != null) callback.onReceiveValue(answer);
                next();
            }));
            // An idle service starts at once; otherwise the current command's answer starts this
            // one.
            if (!busy) next();
        });
    }

    private void next() {
        Runnable command = queue.poll();
        // An empty queue clears busy, so the next posted command starts evaluation itself.
        busy = command != null;
        if (busy) command.run();
    }

    public void getAlarmStatus(ValueCallback<String> callback) {
        sendCommand("('main.getAlarmStatus')", callback);
    }

    public void sendCommand(SecurityCommunicator.AlarmStatus status, ValueCallback<String> callback) {
        sendCommand("('" + status.getCommand() + "')", callback);
    }

    @Override
    public void isAlarmInstalled(ValueCallback<String> callback) {
        sendCommand("('main.isAlarmInstalled')", callback);
    }

    @Override
    public void getLocks(ValueCallback<String> callback) {
        sendCommand("('main.getLocks')", callback);
    }

    @Override
    public void armAlarm(SecurityCommunicator.AlarmStatus status, ValueCallback<String> callback) {
        sendCommand(status, callback);
    }

    @Override
    public void lockDoor(String lockId) {
        sendCommand("('" + SecurityCommunicator.LockCommand.LOCKED.getCommand() + "', '" + lockId + "')");
    }

    @Override
    public void unlockDoor(String lockId, boolean openDoor) {
        SecurityCommunicator.LockCommand command = openDoor ? SecurityCommunicator.LockCommand.OPEN_DOOR : SecurityCommunicator.LockCommand.UNLOCKED;
        sendCommand("('" + command.getCommand() + "', '" + lockId + "')");
    }
}
