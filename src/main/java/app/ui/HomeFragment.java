/*
 * Home screen with a URL field, a menu, a grid of two fixed site shortcuts and the user's avatar.
 * Typing swaps the help button for a clear button. The keyboard's search action hands the trimmed
 * URL to LiveResolver.openLiveGated. A grid tap opens that site's URL in CommonWebActivity. Each
 * resume resets the avatar to the default image and then loads the signed-in user's photo, if
 * there is one.
 */
package app.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson2.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.activity.CommonWebActivity;
import com.jalriro.juicer.view.JGridView;
import com.jalriro.juicer.view.JImageView;
import com.jalriro.tikcap.R;

import app.UserStore;
import base.BaseActivity;
import binding.ViewBinder;
import core.AppInitializer;
import live.LiveResolver;
import screens.PremiumPrompt;
import settings.SettingsActivity;
import util.DialogUtils;

import org.apache.commons.lang3.StringUtils;

public final class HomeFragment extends Fragment {

    private ViewBinder layout;

    private ImageView headImage;
    private EditText urlEdit;
    private JImageView clearButton;
    private JImageView helpButton;
    private JGridView appGrid;

    public static Fragment newInstance() {
        Fragment fragment = new HomeFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Shows the help layout inside a dialog.
     */
    public void help(View view) {
        DialogUtils.show(DialogUtils.createDialog(getActivity(), R.layout.help));
    }

    public void clear(View view) {
        // Setting empty text fires afterTextChanged, which shows help again and hides clear.
        urlEdit.setText("");
    }

    private void openAccount() {
        // Casts the host to BaseActivity, so this only works while the fragment is hosted by one.
        AppInitializer.checkLogin((BaseActivity) getActivity());
    }

    private void openSettings() {
        SettingsActivity.launch(this.getActivity());
    }

    public void more(View v) {
        DialogUtils.PopupMenu popupMenu = DialogUtils.popupMenu(getActivity(), v);
        popupMenu.addItem("Account", () -> openAccount());
        popupMenu.addItem("Setting", () -> openSettings());
        popupMenu.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = new ViewBinder(inflater.getContext(), R.layout.main_home);
        layout.bind(this);

        headImage = layout.findView(R.id.head, ImageView.class);

        urlEdit = layout.findView(R.id.urlEdit, EditText.class);
        helpButton = layout.findView(R.id.help, JImageView.class);
        clearButton = layout.findView(R.id.clear, JImageView.class);
        urlEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, "abc" hides help and shows clear, while "" does the reverse. Before
                // the first edit, visibility comes from the layout.
                String text = urlEdit.getText().toString();
                helpButton.setVisibility(StringUtils.isEmpty(text) ? View.VISIBLE : View.GONE);
                clearButton.setVisibility(StringUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            }
        });

        urlEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled. false is returned in every case, so the
                // editor's default action handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Trimming means input of only spaces counts as empty and is ignored.
                    final String liveUrl = urlEdit.getText().toString().trim();
                    if (StringUtils.isEmpty(liveUrl)) {
                        return false;
                    }
                    LiveResolver.openLiveGated(HomeFragment.this.getActivity(), liveUrl);
                }
                return false;
            }
        });

        appGrid = layout.findView(R.id.grid, JGridView.class);
        appGrid.setOnGridClickListener(new JGridView.OnGridClickListener() {

            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                String url = data.getString("url");
                CommonWebActivity.start(HomeFragment.this.getActivity(), url, true);
            }
        });

        JSONObject tiktokApp = new JSONObject();
        // The icon is stored as a drawable resource id (an int), not as a URL; "url" is what
        // onItemClick reads.
        tiktokApp.put("icon", R.drawable.app_tiktok);
        tiktokApp.put("title", "Tiktok");
        tiktokApp.put("url", "https://www.tiktok.com/live");
        // Both shortcuts are added with false, and the adapter is notified once after the second
        // one.
        appGrid.add(tiktokApp, R.layout.main_home_app, false);

        JSONObject bigoApp = new JSONObject();
        bigoApp.put("icon", R.drawable.app_bigo);
        bigoApp.put("title", "Bigo");
        bigoApp.put("url", "https://www.bigo.tv/show");
        appGrid.add(bigoApp, R.layout.main_home_app, false);
        appGrid.getAdapter().notifyDataSetChanged();

        return layout.getRootView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops focus from the URL field when leaving the screen.
        this.urlEdit.clearFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        UserInfo user = UserStore.getUserInfo();
        // The default image is set first so that a signed-out user does not keep the previous
        // photo; a signed-in user's photo then replaces it with a 200 ms cross-fade.
        headImage.setImageResource(R.drawable.base_user_default);
        if (user != null) {
            Glide.with(getActivity()).load(user.photoUrl).transition(new DrawableTransitionOptions().crossFade(200)).into(headImage);
        }
    }

    public void proVersion(View v) {
        PremiumPrompt.show(this.getActivity());
    }
}
