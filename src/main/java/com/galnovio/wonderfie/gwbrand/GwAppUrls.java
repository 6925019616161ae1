/*
 * Holds the three locale variants of the brand page URL, any of which may be null, and picks one
 * for the device's default locale.
 */
package com.galnovio.wonderfie.gwbrand;

import com.galnovio.wonderfie.log2.Log;

import java.util.Locale;

public class GwAppUrls {
    public String simplifiedUrl;
    public String traditionalUrl;
    public String defaultUrl;

    public String getUrlForLocale() {
        Locale locale = Locale.getDefault();
        final String lang = locale.getLanguage().toLowerCase();
        final String country = locale.getCountry().toLowerCase();
        Log.logWarning(GwAppUrls.class, "lang:" + lang + " country:" + country);
        // Chinese in China or Singapore gets the simplified URL. Any other Chinese locale, e.g.
        // zh_TW or zh with no country, gets the traditional one, and all other languages get the
        // default.
        if ("zh".equals(lang)) {
            if ("cn".equals(country) || "sg".equals(country)) return simplifiedUrl;
            else return traditionalUrl;
        } else return defaultUrl;
    }
}
