/*
 * The search text field wraps every input connection it creates in a dynamic proxy that notifies
 * an optional listener before forwarding each call to the real connection. A call to any of the
 * cursor-edit method names reports that editing started, and finishComposingText reports that
 * composing finished. Creating a connection also reports that editing started. The listener is
 * read on every call, so it can be set or cleared at any time.
 */
package app.widgets;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import app.App;

import bratania.android.log.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Provides custom usages, such as notify something when starting editing query.
 */
public class SearchViewSearchAutoCompleteEx extends SearchView.SearchAutoComplete {

    private static final String TAG = SearchViewSearchAutoCompleteEx.class.getName();

    /**
     * These are matched by exact name against each proxied call, so every overload that shares one
     * of these names counts.
     */
    private static final String[] CURSOR_EDIT_METHODS = {
            "getSelectedText",
            "getTextAfterCursor",
            "getTextBeforeCursor",
            "beginBatchEdit",
            "endBatchEdit",
            "deleteSurroundingText",
            "requestCursorUpdates",
    };

    private static final String[] COMPOSING_END_METHODS = {
            "finishComposingText",
    };

    private final Logger logger = App.createLogger("SearchViewSearchAutoCompleteEx");

    private InputEventListener eventListener;

    public SearchViewSearchAutoCompleteEx(Context context) {
        super(context);
    }

    public SearchViewSearchAutoCompleteEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchViewSearchAutoCompleteEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Fires before the connection exists, once for each new connection the platform requests.
        if (getEventListener() != null)
            getEventListener().onEditingStarted();
        InputConnection delegate = super.onCreateInputConnection(outAttrs);
        // The proxy implements only InputConnection, so any other interface the delegate
        // implements is hidden from the caller.
        return (InputConnection) Proxy.newProxyInstance(InputConnection.class.getClassLoader(), new Class[] {InputConnection.class},
                new InputInvocationHandler(delegate));
    }

    public void setEventListener(InputEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public InputEventListener getEventListener() {
        return eventListener;
    }

    /**
     * Handles the event in {@link SearchViewSearchAutoCompleteEx}.
     */
    public static interface InputEventListener {

        /**
         * Editing has started.
         */
        void onEditingStarted();

        /**
         * Composing has finished.
         */
        void onComposingFinished();

    }

    private class InputInvocationHandler implements InvocationHandler {

        private final InputConnection delegate;

        public InputInvocationHandler(InputConnection delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Read fresh on each call, so a listener set after the connection was created still
            // receives events.
            InputEventListener eventListener = getEventListener();
            if (eventListener != null) {
                boolean editingStarted = false;
                final String methodName = method.getName();
                for (String editMethod : CURSOR_EDIT_METHODS) {
                    if (editMethod.equals(methodName)) {
                        eventListener.onEditingStarted();
                        editingStarted = true;
                        break;
                    }
                }

                if (!editingStarted) // Only check if no editing method matched.
                    for (String composingEndMethod : COMPOSING_END_METHODS) {
                        if (composingEndMethod.equals(methodName)) {
                            eventListener.onComposingFinished();
                            break;
                        }
                    }
            }
            // Always forwards, whether or not a listener fired, and passes the delegate's return
            // value straight back.
            return method.invoke(delegate, args);
        }

    }

}
