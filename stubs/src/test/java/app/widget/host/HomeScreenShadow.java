package app.widget.host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen that hosts the app's widgets: Robolectric's AppWidgetManager, which also applies an
 * update sent to all widgets of a provider and a partial update, fills a widget's collection view from
 * the widget's RemoteViewsService (bindCollection) and reloads it when the provider says its data changed.
 */
@Implements(AppWidgetManager.class)
public class HomeScreenShadow extends ShadowAppWidgetManager {
    /** Widget ids whose collection views the provider said changed, in order. */
    public final List<Integer> dataChanged = new CopyOnWriteArrayList<>();
    private final Map<Integer, Runnable> reloads = new ConcurrentHashMap<>();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    /** A partial update applies its actions to the widget's views as they stand. */
    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int id : appWidgetIds) {
            views.reapply(getViewFor(id).getContext(), getViewFor(id));
        }
    }

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
        for (int id : appWidgetIds) {
            dataChanged.add(id);
            Runnable reload = reloads.get(id);
            if (reload != null) {
                reload.run();
            }
        }
    }

    /** Fills the widget's collection view with the items its service's factory makes. */
    public AdapterView<?> bindCollection(int widgetId, int viewId, Class<? extends RemoteViewsService> serviceClass) {
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService service = Robolectric.buildService(serviceClass, intent).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        BaseAdapter adapter = new BaseAdapter() {
            public int getCount() {
                return factory.getCount();
            }

            public Object getItem(int position) {
                return position;
            }

            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews item = factory.getViewAt(position);
                try { // items of a collection may carry fill-in intents
                    RemoteViews.class.getMethod("addFlags", int.class).invoke(item,
                            RemoteViews.class.getField("FLAG_WIDGET_IS_COLLECTION_CHILD").getInt(null));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return item.apply(parent.getContext(), parent);
            }
        };
        @SuppressWarnings("unchecked")
        AdapterView<BaseAdapter> view = (AdapterView<BaseAdapter>) getViewFor(widgetId).findViewById(viewId);
        view.setAdapter(adapter);
        reloads.put(widgetId, () -> {
            factory.onDataSetChanged();
            adapter.notifyDataSetChanged();
        });
        return view;
    }
}
