// Stand-in for the platform: reads the registry document at the URL given to setUrl (http: or file:):
// {"platforms": [{"tenant": T, "services": [{"name": N, "url": U}]}]}.
package com.lanvebex.registry.client;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RegistryClient {
    private static final RegistryClient INSTANCE = new RegistryClient();
    private String url;
    private String compassUrl;

    public static RegistryClient getInstance() {
        return INSTANCE;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCompassUrl(String compassUrl) {
        this.compassUrl = compassUrl;
    }

    public String getCompassUrl() {
        return compassUrl;
    }

    /** The platforms of that tenant, each with its services of that name. */
    public Platforms getServicesByPlatformNoAuth(String tenant, String service) throws RegistryClientException {
        JsonObject document;
        try (InputStream in = new URL(url).openStream()) {
            document = Json.createReader(in).readObject();
        } catch (Exception e) {
            throw new RegistryClientException("Cannot read the registry " + url, e);
        }
        List<Platforms.Platform> platforms = new ArrayList<>();
        for (JsonValue value : document.getJsonArray("platforms")) {
            JsonObject platform = value.asJsonObject();
            if (platform.getString("tenant").equals(tenant)) {
                List<Platforms.Service> services = new ArrayList<>();
                for (JsonValue entry : platform.getJsonArray("services")) {
                    if (entry.asJsonObject().getString("name").equals(service)) {
                        services.add(new Platforms.Service(service, entry.asJsonObject().getString("url")));
                    }
                }
                platforms.add(new Platforms.Platform(tenant, services));
            }
        }
        return new Platforms(platforms);
    }
}
