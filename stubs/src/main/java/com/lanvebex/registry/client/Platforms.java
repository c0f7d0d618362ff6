// Stand-in for the platform: the platforms of a registry look-up, each with its services.
package com.lanvebex.registry.client;

import java.util.List;

public class Platforms {
    private final List<Platform> platforms;

    Platforms(List<Platform> platforms) {
        this.platforms = platforms;
    }

    public static class Platform {
        private final String tenant;
        private final List<Service> services;

        Platform(String tenant, List<Service> services) {
            this.tenant = tenant;
            this.services = services;
        }

        public List<Service> getServices() {
            return services;
        }
    }

    public static class Service {
        private final String name;
        private final String url;

        Service(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public List<Platform> getPlatforms() {
        return platforms;
    }

    /** The first url of that service on that tenant, or "". */
    public String getServiceUrl(String tenant, String service) {
        for (Platform platform : platforms) {
            for (Service entry : platform.services) {
                if (platform.tenant.equals(tenant) && entry.name.equals(service)) {
                    return entry.url;
                }
            }
        }
        return "";
    }
}
