/*
 * Runnable that does one of three separate jobs, chosen by kind. Kind 0 sends a UPnP action
 * invocation through a ControlPoint and counts down a CountDownLatch. Kind 1 closes and deletes an
 * sqflite database, then answers a Flutter MethodChannel result. Any other kind closes a cascading
 * parent menu and performs a menu item's action. For kind 0, the error path goes through
 * reportError or completeWithMessage, which write a message into the Ref.ObjectRef held in owner
 * before counting the latch down. Success counts down without writing a message. The callback
 * field must hold the ControlPoint before run() is called.
 */
package app.foreground;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.lifecycle.m_2;
import io.flutter.plugin.common.MethodChannel;
import com.tekartik.sqflite.Database;
import com.tekartik.sqflite.SqflitePlugin;
import kotlin.jvm.internal.Ref;
import androidx.appcompat.view.menu.CascadingMenuPopup.CascadingMenuInfo;
import androidx.appcompat.view.menu.CascadingMenuPopup;
import android.view.MenuItem;
import androidx.appcompat.view.menu.MenuBuilder;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.protocol.sync.SendingAction;

import java.io.File;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

public final class ActionCallback implements Runnable {
    /**
     * Kind 0: the Ref.ObjectRef that receives the error text. Kind 1: the SqflitePlugin. Other
     * kinds: the object the menu popup is taken from.
     */
    public final Object owner;
    /**
     * Kind 0: the CountDownLatch. Kind 1: the MethodChannel.Result, answered with null. Other
     * kinds: the MenuBuilder that performs the item action.
     */
    public final Object completion;
    /**
     * Holds the ActionInvocation for kind 0, the sqflite Database for kind 1 (may be null), or the
     * CascadingMenuInfo for other kinds (may be null).
     */
    public final Object payload;
    /**
     * Not final. For kind 0 it holds the ControlPoint and is read under this object's monitor.
     * Kind 1 stores the database path, and other kinds store the MenuItem.
     */
    public Object callback;
    // Selects which of the merged tasks run() performs.
    public final int kind;

    /**
     * Fields are stored uncast, so a value that does not match kind fails with ClassCastException
     * only when run() executes.
     */
    public ActionCallback(Object owner, Object payload, Object callback, Object completion, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.callback = callback;
        this.completion = completion;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ActionInvocation subtitleDecoder = (ActionInvocation) this.payload;
                // Only a RemoteService is sent. Any other service makes run() return without
                // counting the latch down.
                Service service = ((Action) subtitleDecoder.getAction()).getService();
                if (service instanceof RemoteService) {
                    ControlPoint controlPoint;
                    // The ControlPoint is read under this monitor so that a value assigned to
                    // callback from another thread is seen.
                    synchronized (this) {
                        controlPoint = (ControlPoint) this.callback;
                    }
                    if (controlPoint != null) {
                        RemoteService remoteService = (RemoteService) service;
                        URL resolveUri;
                        try {
                            // Resolves the control URI against the remote device to get an
                            // absolute URL. A malformed URI is stored as the error message and
                            // nothing is sent.
                            resolveUri = ((RemoteDevice) remoteService.getDevice()).normalizeURI(remoteService.getControlURI());
                        } catch (IllegalArgumentException unused) {
                            completeWithMessage(subtitleDecoder, null, "bad control URL: " + remoteService.getControlURI());
                            return;
                        }
                        synchronized (this) {
                            controlPoint = (ControlPoint) this.callback;
                        }
                        ProtocolFactory controlConfig = controlPoint.getProtocolFactory();
                        // Throws NullPointerException at this point if the control point returns
                        // no protocol factory.
                        controlConfig.getClass();
                        SendingAction actionInvocation = new SendingAction(controlConfig.getUpnpService(), subtitleDecoder, resolveUri);
                        // Sends synchronously on this thread. Afterwards the output message holds
                        // the response, or null if none arrived.
                        actionInvocation.run();
                        StreamResponseMessage out = actionInvocation.getOutputMessage();
                        // With no response, the error text comes only from the invocation's
                        // recorded failure.
                        if (out == null) {
                            reportError(subtitleDecoder, null);
                            return;
                        }
                        UpnpResponse actionResponse = (UpnpResponse) out.getOperation();
                        // For an HTTP-level failure, reportError appends the response details to
                        // the message.
                        if (actionResponse.isFailed()) {
                            reportError(subtitleDecoder, actionResponse);
                            return;
                        }
                        ((CountDownLatch) this.completion).countDown();
                        return;
                    }
                    // Reached when callback was never set, as happens after the three-argument
                    // constructor unless callback is assigned later.
                    throw new IllegalStateException("Callback must be executed through ControlPoint");
                }
                return;
            case 1:
                // Releasing the handle and deleting the file both happen under
                // SqflitePlugin.openCloseLocker. Holders of that lock see both steps or neither.
                synchronized (SqflitePlugin.openCloseLocker) {
                    // A null handle skips closing but still deletes the file at the path.
                    Database sqv2DatabaseHandle = (Database) this.payload;
                    if (sqv2DatabaseHandle != null) {
                        ((SqflitePlugin) this.owner).closeDatabase(sqv2DatabaseHandle);
                    }
                    try {
                        String path = (String) this.callback;
                        SQLiteDatabase.deleteDatabase(new File(path));
                    } catch (Exception exception) {
                        // Delete errors are only logged, and the result below is still answered
                        // with success.
                        Log.e("Sqflite", "error " + exception + " while closing database " + SqflitePlugin.databaseId);
                    }
                }
                ((MethodChannel.Result) this.completion).success(null);
                return;
            default:
                // The flag mShouldCloseImmediately is raised only while the parent menu closes and
                // is reset right afterward.
                CascadingMenuPopup menuHost = (CascadingMenuPopup) ((m_2) this.owner).b;
                MenuItem menuItem = (MenuItem) this.callback;
                CascadingMenuInfo menuItemMetadata = (CascadingMenuInfo) this.payload;
                // With no parent info, nothing is closed, but the item action below can still run.
                if (menuItemMetadata != null) {
                    menuHost.mShouldCloseImmediately = true;
                    menuItemMetadata.menu.close(false);
                    menuHost.mShouldCloseImmediately = false;
                }
                // Only an enabled item with a submenu is performed, with the flag value 4 passed
                // unchanged to performItemAction.
                if (menuItem.isEnabled() && menuItem.hasSubMenu()) {
                    ((MenuBuilder) this.completion).performItemAction(menuItem, null, 4);
                }
                return;
        }
    }

    @Override
    public String toString() {
        // Only kind 0 gets a readable label, which includes the invocation.
        switch (this.kind) {
            case 0:
                StringBuilder sb = new StringBuilder("(ActionCallback) ");
                sb.append((ActionInvocation) this.payload);
                return sb.toString();
            default:
                return super.toString();
        }
    }

    /**
     * Constructor for kind 0. It leaves callback null, so the ControlPoint must be assigned before
     * run() or run() throws IllegalStateException.
     */
    public ActionCallback(ActionInvocation actionInvocation, CountDownLatch countDownLatch, Ref.ObjectRef errorHolder) {
        this.kind = 0;
        this.completion = countDownLatch;
        this.owner = errorHolder;
        this.payload = actionInvocation;
    }

    /**
     * Builds "Error: " plus the failure's message when one exists. When a response exists, it
     * appends the response details. For example, failure "Timeout" and details "404 Not Found"
     * give "Error: Timeout (HTTP response was: 404 Not Found)".
     */
    public void reportError(ActionInvocation actionInvocation, UpnpResponse actionResponse) {
        ActionException actionExecutionException = (ActionException) actionInvocation.getFailure();
        String message = "Error: ";
        if (actionExecutionException != null) {
            message = "Error: " + actionExecutionException.getMessage();
        }
        completeWithMessage(actionInvocation, actionResponse,
                actionResponse != null ? message + " (HTTP response was: " + actionResponse.getResponseDetails() + ")" : message);
    }

    /**
     * A non-null errorMessage is stored as given. If it is null, the code falls back to the
     * failure's message, then to the response details, and otherwise stores null. Each call counts
     * the latch down once after writing the holder.
     */
    public void completeWithMessage(ActionInvocation actionInvocation, UpnpResponse responseMessage, String errorMessage) {
        Ref.ObjectRef errorHolder = (Ref.ObjectRef) this.owner;
        String str = errorMessage;
        if (str == null) {
            ActionException clingException = (ActionException) actionInvocation.getFailure();
            String message;
            if (clingException != null) {
                message = clingException.getMessage();
            } else {
                message = null;
            }
            if (message == null) {
                if (responseMessage != null) {
                    str = responseMessage.getResponseDetails();
                }
            } else {
                str = message;
            }
        }
        errorHolder.element = str;
        ((CountDownLatch) this.completion).countDown();
    }
}
