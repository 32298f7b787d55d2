/*
 * Clears the app's singletons between tests by reflection. For each listed class, every static
 * field whose type is that class is made accessible and set to null. A helper held there is closed
 * first, so its database is released before the next test builds a new one. JUnit runs this before
 * and after every test in subclasses, and other set-up code calls the static reset directly.
 */
package ru.draritix.netmonitor.services;

import android.database.sqlite.SQLiteOpenHelper;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import ru.draritix.netmonitor.model.CellDataProcessor;
import ru.draritix.netmonitor.model.ContentDataSource;
import ru.draritix.netmonitor.model.DataController;
import ru.draritix.netmonitor.model.Settings;
import ru.draritix.netmonitor.provider.ReportsDatabaseHelper;

/**
 * The app's singletons keep the first test's Application and database, so each test starts and
 * leaves them anew.
 */
public abstract class FreshSingletons {
    @Before
    @After
    public void resetSingletons() throws Exception {
        reset();
    }

    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{Settings.class, CellDataProcessor.class,
                ContentDataSource.class, DataController.class, ReportsDatabaseHelper.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only fields typed as the class itself count as its instance; other static fields
                // keep their values.
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    if (f.get(null) instanceof SQLiteOpenHelper) {
                        ((SQLiteOpenHelper) f.get(null)).close();
                    }
                    f.set(null, null);
                }
            }
        }
    }
}
