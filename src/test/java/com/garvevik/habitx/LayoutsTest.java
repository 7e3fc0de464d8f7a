/*
 * Inflates every file in src/main/res/layout under AppTheme, finding each layout id by reflection
 * on R.layout, and checks that each one produces a view.
 */
package com.garvevik.habitx;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Every layout of the app inflates with its custom and library views. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The path is resolved against the working directory; if it does not exist, list() returns
        // null and the test fails on the next line.
        String[] files = new File("src/main/res/layout").list();
        // A minimum count makes a wrong or nearly empty folder fail instead of passing with
        // nothing checked.
        assertTrue(files.length > 50);
        for (String file : files) {
            String name = file.replace(".xml", "");
            // A file with no matching R.layout field throws here and fails the test.
            int id = R.layout.class.getField(name).getInt(null);
            // A layout whose root is <merge> can only be inflated with attachToRoot true, so this
            // is checked for each file.
            boolean merge = new String(java.nio.file.Files.readAllBytes(new File("src/main/res/layout", file).toPath())).contains("<merge");
            assertNotNull(name, inflater.inflate(id, new FrameLayout(context), merge));
        }
    }
}
