/*
 * Checks both ways the brand chooser can open and where a choice leads. With no activity answering
 * the suite's action it shows the dock-brand dialog. Once a test activity is registered for that
 * action, it shows a list whose brand entry asks the gateway stub for a page address (op gwappUrl)
 * and opens it with a VIEW intent. A second test taps the download dialog's button and expects the
 * configured website address.
 */
package com.galnovio.wonderfie.gwbrand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;
import app.gateway.host.GatewayStub;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.appwidget.AppWidgetSettingActivity;
import com.torrodor.hohemstudiox.R;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The brand chooser: the dock brands, or the apps of the suite and the brand's page from the gateway. */
@RunWith(RobolectricTestRunner.class)
public class BrandChooserTest {

    @Test
    public void theChooserOffersTheBrandsOrTheAppsAndOpensTheGatewaysPage() throws Exception {
        // The stub listens on a port the system picks (0), so the page address below is built from
        // its actual address.
        GatewayStub gateway = GatewayStub.start(0).pointApp();
        gateway.brand.defaultUrl = "http://" + gateway.address() + "/brand/app.html";
        AppWidgetSettingActivity screen = Robolectric.buildActivity(AppWidgetSettingActivity.class).setup().get();

        // No app handles the suite's action: the dock brands to connect
        GwBrandChooser.getInstance().showChooser(screen);
        // getLatestDialog returns the dialog the chooser just showed; the ivFiedora view marks it
        // as the brands dialog.
        Dialog brands = ShadowDialog.getLatestDialog();
        assertNotNull(brands.findViewById(R.id.ivFiedora));
        brands.dismiss();

        // Another app of the suite is installed: it is offered beside the brand's own app (a page)
        ComponentName other = new ComponentName("com.example.gimbal", "com.example.gimbal.Main");
        shadowOf(WFApp.getInstance().getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter("com.torrodor.MAIN");
        // An activity filter needs CATEGORY_DEFAULT to be resolved for an implicit intent, so
        // without it the test activity would not count as installed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(WFApp.getInstance().getPackageManager()).addIntentFilterForActivity(other, filter);
        GwBrandChooser.getInstance().showChooser(screen);
        ListView apps = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        assertEquals(2, apps.getAdapter().getCount());
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0); // the brand's app
        Intent opened = null;
        // the page's address comes from the gateway over HTTP: wait on real time, generously
        for (long end = System.currentTimeMillis() + 60_000; opened == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            opened = shadowOf(screen).getNextStartedActivity();
        }
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(gateway.brand.defaultUrl, opened.getDataString());
        // The stub records each request's parameters as a map; this proves the page address was
        // asked of the gateway.
        assertTrue(gateway.requests.stream().anyMatch(p -> "gwappUrl".equals(p.get("op"))));
    }

    @Test
    public void theDownloadDialogOpensTheWebsiteWhenNoSiblingAppIsInstalled() {
        AppWidgetSettingActivity screen = Robolectric.buildActivity(AppWidgetSettingActivity.class).setup().get();
        new com.galnovio.wonderfie.dialog.AppDownloadDialog(screen).show();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_download).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The expected address is the config value in section Domain, key website.
        assertEquals(com.galnovio.wonderfie.image.ConfigManager.getInstance().getString("Domain", "website"), opened.getDataString());
    }
}
