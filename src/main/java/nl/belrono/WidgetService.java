package nl.belrono;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Service that provides the data for the widget
 */
public class WidgetService extends RemoteViewsService {
    /**
     * Each call builds a new ListProvider bound to the application context, not to the service.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ListProvider(getApplicationContext());
    }
}
