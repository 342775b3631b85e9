/*
 * Drives each flow through the app's own screens. page() reads a pager fragment of the latest
 * launch, menu() picks an item of the home overflow menu, started() takes the next intent the app
 * started, and open() shows that intent in ProxyHostActivity, where tap() clicks the view tagged
 * with a handler name. started() consumes the queue, so each call must come right after the action
 * whose intent it should return. TestHost.waitUntil bridges the asynchronous server replies.
 */
package screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jalriro.common.proxy.ProxyHostActivity;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.tikcap.R;
import com.jalriro.tikcap.TestHost;
import com.jalriro.tikcap.main.MainActivity;

import app.PremiumHelper;
import app.UserStore;
import app.download.manager.DownloadController;
import com.jalriro.base.core.dto.UserInfo;
import engine.LocalDownloadEngine;
import engine.RemoteDownloadEngine;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The account, premium, order, about and settings jobs, run from the app's start against AppServer. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Rule
    public final TestRule host = TestHost.endActivities();

    /**
     * Each TestHost.launch() replaces it, so page() reads the newest launch.
     */
    private MainActivity main;
    /**
     * Kept by buy() so a test can read the prompt's texts after the purchase.
     */
    private Dialog prompt;

    /**
     * Index 0 is the home page and 2 the downloads page.
     */
    private View page(int i) {
        return ((JViewPager) main.findViewById(R.id.pager)).getAdapter().getItem(i).getView();
    }

    /**
     * Item 0 opens Account and item 1 Setting; the popup's listener is called directly with that
     * item.
     */
    private static void menu(View page, int item) {
        page.findViewWithTag("click:more").performClick();
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().getItem(item));
    }

    /**
     * Each call removes the intent it gives from the application's queue, or gives null when none
     * is left.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(ProxyHostActivity.class, intent).setup().get();
    }

    /**
     * Clickable views carry the tag click: plus a handler name, e.g. click:signout.
     */
    private static void tap(Activity a, String method) {
        a.getWindow().getDecorView().findViewWithTag("click:" + method).performClick();
    }

    /**
     * Presses the positive button of the newest alert dialog, as signout, cancel and delete need.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * True once the image has a drawable that was not built from the default user picture.
     */
    private static boolean photo(ImageView v) {
        return v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() != R.drawable.base_user_default;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Fills the sign-in prompt that Account opens; gives it once it is closed or a toast shows. */
    private Dialog signIn(String account, String password) {
        menu(page(0), 0);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.loginAccount)).setText(account);
        ((EditText) d.findViewById(R.id.loginPassword)).setText(password);
        // Clearing toasts first keeps an earlier toast from ending the wait; a closed prompt means
        // success, a toast means refusal.
        ShadowToast.reset();
        d.findViewById(R.id.loginSignin).performClick();
        TestHost.waitUntil(() -> !d.isShowing() || ShadowToast.getLatestToast() != null, 5000);
        return d;
    }

    /** Buys premium through the prompt; gives the Intent of the payment page that opened. */
    private Intent buy() {
        page(0).findViewWithTag("click:proVersion").performClick();
        prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.premiumBuy).performClick();
        // The wait ends when the prompt closes; the intent taken after it is the payment page,
        // whose url extra holds the order's pay address.
        TestHost.waitUntil(() -> !prompt.isShowing(), 5000);
        return started();
    }

    private Activity accountPage(int orders) {
        menu(page(0), 0);
        Activity account = open(started());
        ListView list = account.findViewById(R.id.list);
        // Waits for exactly orders rows and a non-empty expiry text, so asserts read the page
        // after its data arrives; accountPage(0) thereby checks a deleted order is gone.
        TestHost.waitUntil(() -> list.getCount() == orders && !text(account, R.id.expireDate).isEmpty(), 5000);
        return account;
    }

    @Test
    public void startupStoresConfigAndPremiumFollowsPaidOrder() {
        main = TestHost.launch();
        TestHost.waitUntil(() -> KeyValueUtil.getString("Global_Config", "").contains(TestHost.appServer().host()), 5000);
        assertTrue(DownloadController.getService() instanceof RemoteDownloadEngine);
        // Before any purchase the remote engine is in use and its config has pro off.
        assertFalse(DownloadController.getService().getConfig().pro);
        signIn("paid@test", "pw");
        String url = buy().getStringExtra("url");
        // a stored flag alone is no premium: the start-up check replaces it
        KeyValueUtil.put("isPremium", true);
        main = TestHost.launch();
        TestHost.waitUntil(() -> !PremiumHelper.isPremium(), 5000);
        assertTrue(DownloadController.getService() instanceof RemoteDownloadEngine);

        // The text after the last slash of the pay URL is the order key, e.g. .../order/pay/abc
        // gives abc; marking it paid on the server lets the next launch grant premium.
        TestHost.appServer().markPaid(url.substring(url.lastIndexOf('/') + 1));
        main = TestHost.launch();
        // Premium switches downloads to the local engine with pro on, and the downloads page hides
        // its ad.
        TestHost.waitUntil(() -> DownloadController.getService() instanceof LocalDownloadEngine, 5000);
        assertTrue(DownloadController.getService().getConfig().pro);
        ((ViewGroup) main.findViewById(R.id.tab)).getChildAt(2).performClick();
        assertEquals(View.GONE, page(2).findViewById(R.id.adview).getVisibility());

        // a lost session (401) ends premium with the stored user; another account starts unpaid
        UserInfo lost = UserStore.getUserInfo();
        lost.sid = "expired";
        UserStore.setUserInfo(lost);
        main = TestHost.launch();
        TestHost.waitUntil(() -> UserStore.getUserInfo() == null, 5000);
        assertTrue(DownloadController.getService() instanceof RemoteDownloadEngine);
        signIn("unpaid@test", "pw");
        assertFalse(PremiumHelper.isPremium());
    }

    @Test
    public void adCardFromConfigOpensItsUrl() {
        main = TestHost.launch();
        // The ad title Go Premium arrives with the config, so its presence in storage means the
        // card can be built.
        TestHost.waitUntil(() -> KeyValueUtil.getString("Global_Config", "").contains("Go Premium"), 5000);
        ((ViewGroup) main.findViewById(R.id.tab)).getChildAt(2).performClick();
        View ad = page(2).findViewById(R.id.adview);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("Go Premium", ((TextView) ad.findViewById(R.id.adViewTitle)).getText().toString());
        ad.findViewById(R.id.adCard).performClick();
        assertEquals("https://www.appserver.example/tincat/premium", started().getDataString());
    }

    @Test
    public void failedStartupKeepsStoredConfigAndMissingAdSectionHidesCard() {
        // A config with no ad section, and an API host on loopback port 1, where the start-up
        // request is expected to fail.
        KeyValueUtil.put("Global_Config", "{\"appInfo\":{}}");
        KeyValueUtil.put("Api_Host", "http://127.0.0.1:1");
        main = TestHost.track(Robolectric.buildActivity(MainActivity.class)).setup().get();
        TestHost.waitUntil(() -> ShadowToast.getLatestToast() != null, 5000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("request failed"));
        // The failed request leaves the stored config as it was, so the card stays hidden.
        assertEquals("{\"appInfo\":{}}", KeyValueUtil.getString("Global_Config", null));
        assertEquals(View.GONE, page(2).findViewById(R.id.adview).getVisibility());
    }

    @Test
    public void loginPromptRefusesEmptyAccountSignsInAndSkips() {
        TestHost.pointAtServers();
        // The controller is kept so the main activity can be paused and resumed later.
        ActivityController<MainActivity> c = TestHost.track(Robolectric.buildActivity(MainActivity.class)).setup();
        main = c.get();
        // An empty account is refused with a toast and the prompt stays open; Skip then closes it.
        Dialog d = signIn("", "pw");
        assertTrue(d.isShowing());
        assertEquals("please input your account", ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.loginSkip).performClick();
        assertFalse(d.isShowing());

        assertFalse(signIn("login@test", "pw").isShowing());
        assertEquals("login@test", UserStore.getUserInfo().account);
        menu(page(0), 1);
        Activity settings = open(started());
        // The name shows login for the account login@test.
        assertEquals("login", text(settings, R.id.name));
        assertEquals("login@test", text(settings, R.id.account));
        ImageView photo = settings.findViewById(R.id.head);
        ImageView home = page(0).findViewById(R.id.head);
        // A pause and resume of the main activity comes before the wait, which needs both head
        // images, on settings and home, to differ from the default picture.
        c.pause().resume();
        TestHost.waitUntil(() -> photo(photo) && photo(home), 5000);
    }

    @Test
    public void signInFailures() {
        main = TestHost.launch();
        // This sign-in succeeds and stores a user whose session is then spoiled.
        signIn("fail@test", "pw");
        UserInfo stale = UserStore.getUserInfo();
        stale.sid = "expired";
        UserStore.setUserInfo(stale);
        // the start-up premium check meets the stale session and asks for sign-in again
        main = TestHost.launch();
        TestHost.waitUntil(() -> UserStore.getUserInfo() == null && ShadowDialog.getLatestDialog() != null, 5000);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.loginAccount)).setText("fail@test");
        ((EditText) d.findViewById(R.id.loginPassword)).setText("wrong");
        ShadowToast.reset();
        d.findViewById(R.id.loginSignin).performClick();
        TestHost.waitUntil(() -> ShadowToast.getLatestToast() != null, 5000);
        // A wrong password keeps the prompt open and stores no user.
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertNull(UserStore.getUserInfo());
    }

    @Test
    public void premiumPromptMakesUnpaidOrder() throws Exception {
        main = TestHost.launch();
        signIn("buyer@test", "pw");
        Intent pay = buy();
        assertEquals("Tikcap Premium", ((TextView) prompt.findViewById(R.id.premiumHeading)).getText().toString());
        assertTrue(((TextView) prompt.findViewById(R.id.premiumFeatures)).getText().toString().contains("Encrypted streams"));
        String url = pay.getStringExtra("url");
        assertTrue(url.startsWith(TestHost.appServer().host() + "/tincat/v1/order/pay/"));
        assertTrue(IOUtils.toString(new URL(url), StandardCharsets.UTF_8).contains("unpaid"));
        assertFalse(PremiumHelper.isPremium());
    }

    @Test
    public void accountPageShowsOrdersAndSignsOut() {
        main = TestHost.launch();
        signIn("acct@test", "pw");
        buy();
        // One order, the one buy() made.
        Activity account = accountPage(1);
        assertEquals("acct@test", text(account, R.id.email));
        assertEquals("Not Premium User", text(account, R.id.expireDate));
        tap(account, "signout");
        confirm();
        TestHost.waitUntil(account::isFinishing, 5000);
        // Signing out finishes the page with RESULT_OK and clears both the user and the stored
        // premium flag.
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        assertNull(UserStore.getUserInfo());
        assertFalse(KeyValueUtil.getBoolean("isPremium", false));
    }

    @Test
    public void orderDetailPaysCancelsAndDeletes() {
        main = TestHost.launch();
        signIn("order@test", "pw");
        String payUrl = buy().getStringExtra("url");
        ListView list = accountPage(1).findViewById(R.id.list);
        // A row view is made from the adapter for position 0 and passed as the clicked item.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity order = open(started());
        // An unpaid order shows pay and cancel.
        TestHost.waitUntil(() -> order.findViewById(R.id.pay).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, order.findViewById(R.id.cancel).getVisibility());
        tap(order, "pay");
        // Pay opens the same payment URL that buy() opened.
        assertEquals(payUrl, started().getStringExtra("url"));
        tap(order, "cancel");
        confirm();
        // After cancel, delete appears while pay and cancel hide.
        TestHost.waitUntil(() -> order.findViewById(R.id.delete).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.GONE, order.findViewById(R.id.pay).getVisibility());
        assertEquals(View.GONE, order.findViewById(R.id.cancel).getVisibility());
        tap(order, "delete");
        confirm();
        TestHost.waitUntil(order::isFinishing, 5000);
        accountPage(0);
    }

    @Test
    public void aboutShowsAppAndDeviceAndOpensLinks() {
        main = TestHost.launch();
        menu(page(0), 1);
        // About is reached from the settings page, which menu item 1 opens.
        tap(open(started()), "about");
        Activity about = open(started());
        assertEquals("Tikcap Live Recorder", text(about, R.id.appName));
        assertEquals("Version 1.0", text(about, R.id.version));
        assertFalse(text(about, R.id.cpu).isEmpty());
        assertTrue(text(about, R.id.device).contains(Build.MODEL));
        assertTrue(text(about, R.id.copyright).contains("" + Calendar.getInstance().get(Calendar.YEAR)));
        tap(about, "feedback");
        // Feedback and share start a chooser; EXTRA_INTENT holds the intent it wraps.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@appserver.example", mail.getDataString());
        tap(about, "share");
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Record and play"));
        tap(about, "privacy");
        assertEquals("https://www.appserver.example/tincat/privacy.html", started().getDataString());

        tap(about, "joinUs");
        Activity social = open(started());
        ListView links = social.findViewById(R.id.list);
        // The social page loads two links; row 0's link opens the in-app web page and its browser
        // button the same URL outside the app.
        TestHost.waitUntil(() -> links.getCount() == 2, 5000);
        View row = links.getAdapter().getView(0, null, links);
        row.findViewById(R.id.link).performClick();
        Intent inApp = started();
        assertEquals("com.jalriro.common.activity.CommonWebActivity", inApp.getComponent().getClassName());
        row.findViewById(R.id.browser).performClick();
        assertEquals(inApp.getStringExtra("url"), started().getDataString());

        // Four taps on dev show nothing and the fifth opens an alert dialog; no earlier alert
        // dialog exists in this test, so null means none has shown.
        for (int i = 0; i < 4; i++) {
            tap(about, "dev");
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tap(about, "dev");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void settingsShowDefaultsDirectoryAndLiveOptions() {
        // Storage is registered before launch, so the download location shows the folder name
        // storage.
        TestHost.storage();
        main = TestHost.launch();
        menu(page(0), 1);
        Activity settings = open(started());
        assertEquals("Sign in", text(settings, R.id.name));
        assertEquals("storage", text(settings, R.id.downloadLocation));
        // One click from a fresh start turns the service's liveAutoEnd flag on.
        settings.findViewById(R.id.liveAutoEnd).performClick();
        assertTrue(DownloadController.getService().getConfig().liveAutoEnd);
        tap(settings, "showLiveTimeoutTip");
        assertEquals(settings.getString(R.string.tincat_setting_livetimeout_tip),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
