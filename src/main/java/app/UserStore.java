/*
 * Saves the signed-in user in the key-value settings as JSON and parses it again on each read, so
 * every getUserInfo call returns a new object; setUserInfo(null) removes the key, and an empty
 * stored value also reads as signed out.
 */
package app;

import com.alibaba.fastjson2.JSON;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.util.KeyValueUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * The signed-in user, kept as JSON under "UserInfo"; null means signed out.
 */
public final class UserStore {

    public static UserInfo getUserInfo() {
        String json = KeyValueUtil.getString("UserInfo", null);
        return StringUtils.isEmpty(json) ? null : JSON.parseObject(json, UserInfo.class);
    }

    public static void setUserInfo(UserInfo userInfo) {
        if (userInfo == null) {
            KeyValueUtil.remove("UserInfo");
        } else {
            KeyValueUtil.put("UserInfo", JSON.toJSONString(userInfo));
        }
    }
}
