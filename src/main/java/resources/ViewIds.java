/*
 * Constants holding sixteen R.id values, each under the same name as its R field, for lookups such
 * as findViewById.
 */
package resources;

import com.jalriro.tikcap.R;

/**
 * View ids of the about, social links, account and order screens, the same as R.id.
 */
public final class ViewIds {
    public static final int appName = R.id.appName;
    public static final int version = R.id.version;
    public static final int cpu = R.id.cpu;
    public static final int device = R.id.device;
    public static final int copyright = R.id.copyright;
    public static final int pay = R.id.pay;
    public static final int cancel = R.id.cancel;
    /**
     * Not the same resource as res.Strings.delete, which is a string id; the two must not be
     * swapped.
     */
    public static final int delete = R.id.delete;
    public static final int tabLayout = R.id.tabLayout;
    public static final int list = R.id.list;
    public static final int empty = R.id.empty;
    public static final int email = R.id.email;
    public static final int expireDate = R.id.expireDate;
    public static final int head = R.id.head;
    public static final int link = R.id.link;
    public static final int browser = R.id.browser;
}
