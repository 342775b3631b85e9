package util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Confirm and input dismissed with back answer false, as their Cancel buttons do. */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    @Test
    public void backOnConfirmOrInputAnswersFalse() {
        Activity a = Robolectric.setupActivity(BaseActivity.class);
        List<Object> answers = new ArrayList<>();
        DialogUtils.confirm(a, "sure?", answers::add);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        DialogUtils.input(a, "name", "old", new DialogUtils.InputCallback() {
            @Override
            public void onResult(boolean ok, String value) {
                answers.add(ok + ":" + value);
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false, "false:null"), answers);
    }
}
