/*
 * Holds the four settings that AppConfig.getRestreamConfig fills once and caches.
 */
package app.analytics;

public class RestreamConfig {
    public String clientId;
    public String clientSecret;
    public String redirectUri;
    public String guideUrl;
}
