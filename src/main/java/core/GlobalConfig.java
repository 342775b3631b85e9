/*
 * Persists the app's global JSON config as a string in key-value storage and parses it on demand,
 * using the bundled config.json asset until a fetched config is saved.
 */
package core;

import android.content.Context;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.KeyValueUtil;

import org.apache.commons.lang3.StringUtils;

import util.FileUtil;

public final class GlobalConfig {

    // falls back to the bundled config.json when no config has been stored
    private synchronized static JSONObject loadGlobalConfig(Context context) {
        String conf = KeyValueUtil.getString("Global_Config", null);
        if (StringUtils.isEmpty(conf)) {
            conf = FileUtil.readAsset(context, "config.json");
        }
        return JSON.parseObject(conf);
    }

    /**
     * Each call reloads and re-parses the whole config; a section name that is absent yields null.
     */
    public synchronized static JSONObject getConfigSection(Context context, String name) {
        return loadGlobalConfig(context).getJSONObject(name);
    }

    public synchronized static void saveGlobalConfig(String config) {
        KeyValueUtil.put("Global_Config", config);
    }
}
