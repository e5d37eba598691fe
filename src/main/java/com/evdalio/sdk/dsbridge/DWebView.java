/*
 * Adds a string-in, string-out bridge on top of the WebView it extends. One Bridge object is
 * registered under _dsbridge in every constructor. Page calls reach Bridge.call, which runs invoke
 * on the main thread and blocks the calling thread until the reply is ready. invoke finds the
 * registered object by namespace and calls its annotated method through reflection. callHandler
 * builds a script, evaluates it on the main thread and hands the decoded result to the
 * OnReturnValue.
 */
package com.evdalio.sdk.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * WebView with a two-way bridge to the page.
 * Page to Java: {@code _dsbridge.call("namespace.method", argsJson)} runs the {@link JavascriptInterface}
 * method of the object added with {@link #addJavascriptObject} on the main thread and returns its String.
 * Java to page: {@link #callHandler} calls {@code window._dsbridgeHandlers[method](args...)}.
 */
public class DWebView extends WebView {
    public static final String BRIDGE_NAME = "_dsbridge";
    private final Map<String, Object> mJavaScriptObjects = new HashMap<>();
    /**
     * Used both to run page calls on the main thread and to post scripts from other threads.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    /** The one interface the page sees as {@code _dsbridge}. */
    public class Bridge {
        @JavascriptInterface
        public String call(final String methodName, final String argsJson) {
            // When already on the main thread it runs directly, because posting and then waiting
            // in task.get would block the very looper that has to run the task.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return invoke(methodName, argsJson);
            }
            FutureTask<String> task = new FutureTask<>(new Callable<String>() {
                @Override
                public String call() {
                    return invoke(methodName, argsJson);
                }
            });
            mMainHandler.post(task);
            try {
                // Blocks the calling bridge thread until the main thread has run invoke;
                // interruption or failure returns null to the page.
                return task.get();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public void addJavascriptObject(Object object, String namespace) {
        // A null namespace is stored as the empty string, which invoke uses for names without a
        // dot, and adding to a namespace again replaces its object.
        mJavaScriptObjects.put(namespace == null ? "" : namespace, object);
    }

    private String invoke(String methodName, String argsJson) {
        String namespace = "";
        // lastIndexOf splits at the final dot: a.b.c gives namespace a.b and method c, while
        // login, with no dot, uses the empty namespace.
        int dot = methodName.lastIndexOf('.');
        if (dot >= 0) {
            namespace = methodName.substring(0, dot);
            methodName = methodName.substring(dot + 1);
        }
        Object object = mJavaScriptObjects.get(namespace);
        if (object == null) {
            return null;
        }
        try {
            // getMethods returns public methods, inherited ones included, in no fixed order, so
            // when two annotated overloads both fit, which one runs is not determined.
            for (Method method : object.getClass().getMethods()) {
                if (!method.getName().equals(methodName) || !method.isAnnotationPresent(JavascriptInterface.class)) {
                    continue;
                }
                Class<?>[] types = method.getParameterTypes();
                Object result;
                // Only two signatures are called: one String parameter, which gets argsJson, or
                // none. Any other shape is skipped and the search goes on.
                if (types.length == 1 && types[0] == String.class) {
                    result = method.invoke(object, argsJson);
                } else if (types.length == 0) {
                    result = method.invoke(object);
                } else {
                    continue;
                }
                return result == null ? null : result.toString();
            }
        } catch (Exception e) {
            // Exceptions thrown inside the called method or by reflection are logged, and the page
            // gets null.
            e.printStackTrace();
        }
        return null;
    }

    public <T> void callHandler(String method, Object[] args, final OnReturnValue<T> handler) {
        // Example: method add with args {1, 2} gives argsJson [1,2] and a script calling the
        // handler add with apply(null,[1,2]); if no handler exists, the script yields null.
        String argsJson = new JSONArray(Arrays.asList(args == null ? new Object[0] : args)).toString();
        // JSONObject.quote turns the method name into an escaped script string literal, so quotes
        // in the name cannot break the script.
        final String script = "(function(){var h=window._dsbridgeHandlers&&window._dsbridgeHandlers["
                + JSONObject.quote(method) + "];return h?h.apply(null," + argsJson + "):null;})()";
        Runnable run = new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, new ValueCallback<String>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onReceiveValue(String value) {
                        if (handler != null) {
                            // decode only ever yields a String or null, so T should be String or
                            // Object for this cast to hold.
                            handler.onValue((T) decode(value));
                        }
                    }
                });
            }
        };
        // evaluateJavascript always runs on the main thread; calls from other threads are posted
        // through mMainHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            mMainHandler.post(run);
        }
    }

    /** evaluateJavascript hands back JSON: a string comes back as its text, null as null, anything else as its JSON. */
    private static Object decode(String value) {
        // Example: the quoted text "ok" comes back as ok, the text null gives null, and 42 or
        // {"a":1} come back unchanged as their JSON text.
        if (value == null) {
            return null;
        }
        try {
            Object parsed = new JSONTokener(value).nextValue();
            if (parsed == JSONObject.NULL) {
                return null;
            }
            if (parsed instanceof String) {
                return parsed;
            }
        } catch (Exception e) {
            return value;
        }
        return value;
    }
}
