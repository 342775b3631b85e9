package app;

import binding.ViewBinder;

import com.jalriro.common.proxy.ProxyActivity;

/**
 * A proxied screen whose content view is kept as {@link #vm}, so a screen can re-apply data to
 * the tag bindings of its layout with {@code vm.setData(json)}.
 */
public class SplashActivity extends ProxyActivity {
    protected ViewBinder vm;

    @Override
    public void setContentView(int layoutRes) {
        super.setContentView(layoutRes);
        vm = getViewBinder();
    }
}
