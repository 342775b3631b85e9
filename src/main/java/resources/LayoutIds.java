package resources;

import com.jalriro.tikcap.R;

/**
 * Layout ids of the about, social links, account and order screens, the same as R.layout.
 */
public final class LayoutIds {
    public static final int about = R.layout.about;
    public static final int account = R.layout.account;
    public static final int joinUs = R.layout.join_us;
    public static final int orderDetail = R.layout.order_detail;
    public static final int orderItem = R.layout.order_item;
    public static final int socialItem = R.layout.social_item;
}
