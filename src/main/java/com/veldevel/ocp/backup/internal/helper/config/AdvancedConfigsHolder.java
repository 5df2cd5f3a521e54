/*
 * Loads the advanced configs once at bean initialization and hands each caller its own copy. init
 * parses the JSON text from AdvancedConfigReader with the module's Gson. Empty content yields an
 * empty list.
 */
package com.veldevel.ocp.backup.internal.helper.config;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.selfcure.common.utils.JsonUtil;

import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AdvancedConfigsHolder {

    private List<AdvancedConfig> configs;

    @PostConstruct
    public void init() {
        String content = AdvancedConfigReader.read();
        // Logs the whole config text at info level on every startup.
        log.info("read backup advanced config, content: {}", content);
        if (StringUtils.isEmpty(content)) {
            configs = Collections.emptyList();
            return;
        }

        Gson gson = JsonUtil.gson();
        // Malformed JSON makes fromJson throw out of init.
        configs = gson.fromJson(content, new TypeToken<List<AdvancedConfig>>() {}.getType());
    }

    public List<AdvancedConfig> getConfigs() {
        // hand out a deep copy so callers cannot modify the cached configs
        return JsonUtils.toCollection(JsonUtils.toJsonString(configs), AdvancedConfig.class);
    }
}
