/*
 * Registers the plugin's default preference values with Eclipse, which calls
 * initializeDefaultPreferences when the default scope is first needed. It opens a preference store
 * backed by this plugin's bundle and sets DataCompareConstants.DEFAULT_BATCH_SIZE as the default
 * for PROP_BATCH_SIZE.
 */
package com.renritor.data.compare.ui.internal;

import com.renritor.data.compare.ui.DataCompareConstants;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.jkiss.dbeaver.model.impl.preferences.BundlePreferenceStore;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.utils.PrefUtils;

public class DataComparePreferencesInitializer extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
        // DataCompareActivator.getDefault() must already return the started activator here,
        // because the store is bound to its bundle's preferences.
        final DBPPreferenceStore store = new BundlePreferenceStore(
            DataCompareActivator.getDefault().getBundle());

        // A user-set value still takes precedence over this default.
        PrefUtils.setDefaultPreferenceValue(
            store,
            DataCompareConstants.PROP_BATCH_SIZE,
            DataCompareConstants.DEFAULT_BATCH_SIZE);

    }

}
