/*
 * Reads an LLM client configuration from YAML in which every setting sits under an llm-server map,
 * and returns a filled LlmClientConfig. The File overload opens the file, passes the stream on and
 * closes it afterwards. The stream overload parses the whole document and hands the root map to
 * parseRoot. Invalid content raises SiteConfigException. url and model are required, protocol
 * defaults to OPENAI, and the API key is resolved last, once the provider is known.
 */
package com.cyteto.helios.llmclient;

import com.cyteto.helios.site.SiteConfigException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class LlmClientConfigLoader {

    public static LlmClientConfig load(File file) throws IOException, SiteConfigException {
        try (FileInputStream fis = new FileInputStream(file)) {
            return load(fis);
        }
    }

    @SuppressWarnings("unchecked")
    public static LlmClientConfig load(InputStream inputStream) throws SiteConfigException {
        Yaml yaml = new Yaml();
        // An empty stream yields a null root, which parseRoot reports as 'Empty YAML content'.
        Map<String, Object> root = yaml.load(inputStream);
        return parseRoot(root);
    }

    @SuppressWarnings("unchecked")
    private static LlmClientConfig parseRoot(Map<String, Object> root) throws SiteConfigException {
        if (root == null) {
            throw new SiteConfigException("Empty YAML content");
        }

        Object serverObj = root.get("llm-server");
        if (serverObj == null) {
            throw new SiteConfigException("Missing 'llm-server' root element");
        }
        if (!(serverObj instanceof Map)) {
            throw new SiteConfigException("'llm-server' must be a map");
        }

        Map<String, Object> serverMap = (Map<String, Object>) serverObj;
        LlmClientConfig config = new LlmClientConfig();

        // protocol defaults to openai ("ollama" is treated as openai); provider is optional
        Object protocolObj = serverMap.get("protocol");
        Object providerObj = serverMap.get("provider");
        if (protocolObj != null) {
            // Names are normalized before lookup: ' Claude ' becomes 'claude' and then CLAUDE,
            // while 'azure-openai' becomes 'azure_openai', matches no constant and raises the
            // error below.
            String protocolStr = protocolObj.toString().trim().toLowerCase().replace("-", "_");
            if (protocolStr.equals("ollama")) {
                config.setProtocol(LlmProtocol.OPENAI);
            } else {
                try {
                    config.setProtocol(LlmProtocol.valueOf(protocolStr.toUpperCase()));
                } catch (IllegalArgumentException e) {
                    throw new SiteConfigException("Unknown protocol '" + protocolObj + "'. Valid values: openai, azure, claude");
                }
            }
            config.setProvider(providerObj != null ? providerObj.toString().trim() : "");
        } else {
            // Without a protocol, the provider stays empty even if one is written.
            // ApiKeyResolver.resolve then returns null unless the file itself holds an api-key.
            config.setProtocol(LlmProtocol.OPENAI);
            config.setProvider("");
        }

        Object urlObj = serverMap.get("url");
        if (urlObj == null) {
            throw new SiteConfigException("Missing 'url' in llm-server config");
        }
        config.setUrl(urlObj.toString().trim());

        Object modelObj = serverMap.get("model");
        if (modelObj == null) {
            throw new SiteConfigException("Missing 'model' in llm-server config");
        }
        config.setModel(modelObj.toString().trim());

        Object apiVersionObj = serverMap.get("api-version");
        // The instant's ISO text starts with yyyy-MM-dd, so its first ten characters give the
        // date.
        if (apiVersionObj instanceof java.util.Date) {
            // YAML reads an unquoted 2024-10-21 as a timestamp; it is meant as the plain date.
            config.setApiVersion(((java.util.Date) apiVersionObj).toInstant().toString().substring(0, 10));
        } else if (apiVersionObj != null) {
            config.setApiVersion(apiVersionObj.toString().trim());
        }

        Object maxTokensObj = serverMap.get("max-tokens");
        if (maxTokensObj != null) {
            try {
                // A YAML 4096 prints as '4096' and parses. A value of 4096.0 or a word fails and
                // raises the error below. Without the key, this loader leaves max tokens unset.
                config.setMaxTokens(Integer.parseInt(maxTokensObj.toString().trim()));
            } catch (NumberFormatException e) {
                throw new SiteConfigException("'max-tokens' must be an integer, got '" + maxTokensObj + "'");
            }
        }

        // Resolve API key: config file → ~/.helios/api-keys.properties → env var
        String configFileKey = null;
        if (serverMap.containsKey("api-key") && serverMap.get("api-key") != null) {
            configFileKey = serverMap.get("api-key").toString();
        }

        // This runs after the provider is set because the properties-file and environment lookups
        // are keyed by it. When nothing resolves, the key and its source are left unset.
        String[] resolved = ApiKeyResolver.resolve(config.getProvider(), configFileKey);
        if (resolved != null) {
            config.setApiKey(resolved[0]);
            config.setApiKeySource(resolved[1]);
        }

        return config;
    }
}
