package hk.com.torvoria.android.lib.data;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

/* module configuration */
public class ModuleConfig {
    public String version;
    public Map<String, ModuleData> modules = new LinkedHashMap<>();

    // convert from json to user interface settings
    public static ModuleConfig convertToConfig(String json) {
        // LinkedHashMap keeps the modules in JSON order. Every module is then marked as shown,
        // whatever the JSON said.
        ModuleConfig config = new Gson().fromJson(json, ModuleConfig.class);

        for (ModuleData module: config.modules.values()) {
            module.show = true;
        }
        return config;
    }

    // convert from user interface settings to json
    public static String convertToJSON(ModuleConfig config) {
        return new Gson().toJson(config);
    }

    public void changeModule(String moduleName) {
        for (String key : modules.keySet()) {
            ModuleData module = modules.get(key);
            // Matches on name, not id. Only the modules named moduleName become selected and all others
            // are cleared. A null name throws.
            module.selected = module.name.equals(moduleName);
        }
    }
}
