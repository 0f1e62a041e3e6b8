package com.drarozo.authenticator.push;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务应答的分发表：回调类名(大写)与应答ID决定调用回调的哪个方法，应答的ITEM按该方法的参数类型转换后传入。
 */
public class AppPaths {

    private static final Map<String, String> ROUTES = new HashMap<String, String>();

    static {
        ROUTES.put("AUTH_LOGO:600", "onStatus");
        ROUTES.put("AUTH_LOGO:500", "onTime");
        ROUTES.put("AUTH_LOADING:300", "onDetail");
        ROUTES.put("AUTH_LOADING:400", "onRetry");
        ROUTES.put("AUTH_LOADING:500", "onTime");
        ROUTES.put("AUTH_LOADING:600", "onInfo");
        ROUTES.put("AUTH_LOADING:4100", "onResult");
        ROUTES.put("USER_AUTH_LIAOACC_OPT:4110", "onMessage");
        ROUTES.put("USER_AUTH_LIAOACC_OPT_BAK:4110", "onMessage");
    }

    public static void dispatch(String callbackType, BaseCallback callback, int code, List<String> items) {
        // Keys are "TYPE:code", e.g. "AUTH_LOADING" with 4100 gives onResult. The type must match
        // the upper-case keys exactly.
        String name = ROUTES.get(callbackType + ":" + code);
        if (name == null) {
            Log.w("AppPaths", "no route for " + callbackType + ":" + code);
            return;
        }
        // getMethods lists only public methods, including inherited ones. The first method with
        // the route name is the one called.
        for (Method method : callback.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Missing ITEMs become "". For example, two items for a three-parameter method
                    // give "" to the third, and convert turns that into 0 for int or long. Extra
                    // items are ignored.
                    String item = i < items.size() ? items.get(i) : "";
                    args[i] = convert(types[i], item);
                }
                try {
                    method.invoke(callback, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    /**
     * Only int and long are parsed. Every other parameter type receives the raw string.
     */
    private static Object convert(Class<?> type, String item) {
        try {
            if (type == int.class) {
                return Integer.parseInt(item.trim());
            } else if (type == long.class) {
                return Long.parseLong(item.trim());
            }
        } catch (NumberFormatException e) {
            // An unparsable number becomes 0 instead of stopping the dispatch.
            return type == int.class ? (Object) 0 : (Object) 0L;
        }
        return item;
    }
}
