// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.ui;

import java.util.function.Consumer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.widgets.Event;
import org.jkiss.dbeaver.model.DBPImage;

public class ActionUtils {
    /** A menu item that runs the handler with the selection event. */
    public static IContributionItem makeContribution(String label, Consumer<Event> handler) {
        return new ActionContributionItem(new Action(label) {
            @Override
            public void runWithEvent(Event event) {
                handler.accept(event);
            }
        });
    }

    public static IContributionItem makeContribution(String label, String toolTip, DBPImage icon, Runnable handler) {
        Action action = new Action(label, DBeaverIcons.getImageDescriptor(icon)) {
            @Override
            public void run() {
                handler.run();
            }
        };
        action.setToolTipText(toolTip);
        return new ActionContributionItem(action);
    }

    /** "&1 label" for the first nine indexes (0-based), the label alone after that. */
    public static String getLabelWithIndexMnemonic(String label, int index) {
        return index >= 0 && index < 9 ? "&" + (index + 1) + " " + label : label;
    }
}
