/*
 * Builds the sign-in dialog from a layout, wires its skip and sign-in buttons, and shows it.
 * Sign-in sends the trimmed account and the password to the server through ApiClient; on a
 * successful answer the user is stored, the dialog closes, and once the premium check returns the
 * download engine is set up again. Skip closes the dialog and then runs onSkipped.
 */
package screens;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.tikcap.R;

import app.ApiClient;
import app.PremiumHelper;
import app.UserStore;

import base.BaseActivity;

import core.AppInitializer;

import http.JsonCallback;

import org.apache.commons.lang3.StringUtils;

import util.DialogUtils;

/**
 * Sign-in dialog: a successful sign-in stores the user, checks premium and re-creates the engine;
 * skip just closes it and runs onSkipped.
 */
public final class LoginPrompt {

    public static void show(BaseActivity bactivity, Runnable onSkipped) {
        Dialog dialog = DialogUtils.createDialog(bactivity, R.layout.login_prompt);
        EditText account = dialog.findViewById(R.id.loginAccount);
        EditText password = dialog.findViewById(R.id.loginPassword);
        dialog.findViewById(R.id.loginSkip).setOnClickListener((v) -> {
            DialogUtils.dismiss(dialog);
            onSkipped.run();
        });
        dialog.findViewById(R.id.loginSignin).setOnClickListener((v) ->
                signin(bactivity, dialog, account.getText().toString().trim(), password.getText().toString()));
        DialogUtils.show(dialog);
    }

    private static void signin(BaseActivity bactivity, Dialog dialog, String account, String password) {
        // An empty account stops here with a toast, and the dialog stays open.
        if (StringUtils.isEmpty(account)) {
            Toast.makeText(bactivity, "please input your account", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject params = new JSONObject();
        params.put("account", account);
        params.put("password", password);
        ApiClient.requestDefault(bactivity, "https://www.appserver.example/user/v1/account/signin", params, new JsonCallback() {
            @Override
            public void onResponse(JSONObject response, int statusCode) {
                // Only successes reach this callback, so a failed sign-in leaves the dialog open
                // and nothing stored.
                UserStore.setUserInfo(response.to(UserInfo.class));
                DialogUtils.dismiss(dialog);
                Toast.makeText(bactivity, "signin success", Toast.LENGTH_SHORT).show();
                PremiumHelper.checkPremium(bactivity, (premium) -> AppInitializer.initDownloadEngine(bactivity));
            }
        });
    }
}
