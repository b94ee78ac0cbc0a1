/*
 * Runs ResourceManager's asynchronous extraction of the bundled resources into a temporary folder.
 * It checks the reported result, the written version, the saved folder path and the decision to
 * extract again. update() turns the listener callback into a return value by polling until one of
 * the callbacks has fired.
 */
package com.brilabex.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The result the listener gets: 0 for success, else the error code. */
    private int update(ResourceManager manager) {
        // The value -1 marks that no answer has come yet. The wait ends once a callback stores a
        // value of zero or more, which RESULT_OK and the error codes checked here are.
        final int[] result = {-1};
        manager.updateResources(new ResourceManager.OnResultListener() {
            @Override
            public void onSuccess() {
                result[0] = ResourceManager.RESULT_OK;
            }

            @Override
            public void onError(int code, String message) {
                result[0] = code;
            }
        });
        NaviScreen.waitFor("the result", () -> result[0] >= 0);
        return result[0];
    }

    @Test
    public void extractsTheBundledResourcesAndWritesTheVersion() throws Exception {
        ResourceManager manager = new ResourceManager(app, tmp.getRoot());

        assertEquals(ResourceManager.RESULT_OK, update(manager));
        File dir = manager.getBrilabexLibDir();
        assertEquals("140", new String(Files.readAllBytes(new File(dir, "ini/version.txt").toPath())));
        // The manager records the canonical path of the extracted folder in the preferences.
        assertEquals(dir.getCanonicalPath(), BrilabexPreferences.getBrilabexDirPath(app));
        // Right after extraction the version on disk matches, so nothing needs to be extracted
        // again.
        assertFalse(manager.shouldUpdateResources());
        // An interrupted write leaves the version empty: the resources are extracted again.
        Files.write(new File(dir, "ini/version.txt").toPath(), new byte[0]);
        assertTrue(manager.shouldUpdateResources());
    }

    @Test
    public void reportsMissingBundleAndUncreatableFolder() {
        ContextWrapper noBundle = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                // The system's assets lack the app's bundled resources, so the manager reports
                // them as not included.
                return Resources.getSystem().getAssets();
            }
        };
        assertEquals(ResourceManager.ERROR_RESOURCES_NOT_INCLUDED, update(new ResourceManager(noBundle, tmp.getRoot())));
        // Nothing can be made in /proc, not even by root.
        assertEquals(ResourceManager.ERROR_CREATE_DIR, update(new ResourceManager(app, new File("/proc"))));
    }
}
