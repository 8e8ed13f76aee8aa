// Stand-in for the NV network SDK's global settings (the maker's transport, served by no registry):
// the members the app calls. It keeps what it is given.
package com.dianping.nvnetwork;

import android.content.Context;

public class NVGlobal {
    private static boolean multiProcessSupport;
    private static boolean backgroundMode;
    private static Context context;
    private static int appId;
    private static UnionidCallback unionidCallback;

    public interface UnionidCallback {
        String unionid();
    }

    public static void setMultiProcessSupport(boolean support) {
        multiProcessSupport = support;
    }

    public static void init(Context appContext, int id, UnionidCallback callback) {
        context = appContext;
        appId = id;
        unionidCallback = callback;
    }

    public static void setBackgroundMode(boolean background) {
        backgroundMode = background;
    }
}
