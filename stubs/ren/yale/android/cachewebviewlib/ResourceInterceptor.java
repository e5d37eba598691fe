// A working stand-in for a web-cache library that no registry serves: lets the app veto caching a URL.
package ren.yale.android.cachewebviewlib;

public interface ResourceInterceptor {
    boolean interceptor(String url);
}
