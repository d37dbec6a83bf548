// Plain stand-in for the host's workbench, written for the plug-in's callers.
package org.jkiss.dbeaver.ui.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIFunction;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.prompt.AIPromptAbstract;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.navigator.NavigatorUtils;

/**
 * The AI chat (host.standin.aiChat). No AI service is connected: it shows the prompt a registered
 * generator (host.standin.aiPrompts) builds and the message that would be sent, and it can call a
 * registered AI function (host.standin.aiFunctions) with JSON arguments and run the result's action.
 */
public class AIChatView extends ViewPart {
    public static final String ID = "host.standin.aiChat";
    private static final String PROMPTS_POINT = "host.standin.aiPrompts";
    private static final String FUNCTIONS_POINT = "host.standin.aiFunctions";
    private static final Pattern ENTRY = Pattern.compile(
        "\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,\\s]+))\\s*(,|$)");

    private Combo connectionCombo;
    private Text conversation;
    private Combo functionCombo;
    private Label functionDescription;
    private Text argumentsText;
    private Text resultText;
    private Button runActionButton;
    private final List<IConfigurationElement> functions = new ArrayList<>();
    private AIFunctionResult lastResult;

    /** Opens the chat and posts a message with the prompt of the generator with that id. */
    public static void show(AIMessage message, String generatorId) {
        UIUtils.syncExec(() -> {
            try {
                AIChatView view = (AIChatView) UIUtils.getActiveWorkbenchWindow().getActivePage().showView(ID);
                view.post(message, generatorId);
            } catch (PartInitException e) {
                DBWorkbench.getPlatformUI().showError("AI chat", "Cannot open the AI chat", e);
            }
        });
    }

    @Override
    public void createPartControl(Composite parent) {
        Composite root = new Composite(parent, SWT.NONE);
        root.setLayout(new GridLayout(2, false));
        Label notice = new Label(root, SWT.WRAP);
        notice.setText("No AI service is connected: messages are shown here and are not sent anywhere.");
        notice.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        new Label(root, SWT.NONE).setText("Connection:");
        connectionCombo = new Combo(root, SWT.READ_ONLY);
        connectionCombo.add("(none)");
        for (DBPDataSourceContainer container : NavigatorUtils.getSelectedProject().getDataSourceRegistry().getDataSources()) {
            connectionCombo.add(container.getName());
        }
        connectionCombo.select(connectionCombo.getItemCount() > 1 ? 1 : 0);

        // The conversation and the function panel share the height (a low view would squeeze the conversation out)
        SashForm split = new SashForm(root, SWT.VERTICAL);
        split.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        conversation = new Text(split, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);

        Group group = new Group(split, SWT.NONE);
        group.setText("Call an AI function");
        group.setLayout(new GridLayout(3, false));
        functionCombo = new Combo(group, SWT.READ_ONLY);
        functionDescription = new Label(group, SWT.WRAP);
        functionDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        new Label(group, SWT.NONE).setText("Arguments (JSON):");
        argumentsText = new Text(group, SWT.SINGLE | SWT.BORDER);
        argumentsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Button callButton = new Button(group, SWT.PUSH);
        callButton.setText("Call");
        callButton.addListener(SWT.Selection, e -> callFunction());
        resultText = new Text(group, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.BORDER);
        resultText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        runActionButton = new Button(group, SWT.PUSH);
        runActionButton.setText("Run action");
        runActionButton.setEnabled(false);
        runActionButton.addListener(SWT.Selection, e -> runAction());

        for (IConfigurationElement function : Platform.getExtensionRegistry().getConfigurationElementsFor(FUNCTIONS_POINT)) {
            functions.add(function);
            functionCombo.add(function.getAttribute("name"));
        }
        functionCombo.addListener(SWT.Selection, e -> selectFunction());
        if (!functions.isEmpty()) {
            functionCombo.select(0);
            selectFunction();
        }
    }

    /** The selected connection's context, or null. */
    private DBCExecutionContext getExecutionContext() {
        if (connectionCombo.getSelectionIndex() <= 0) {
            return null;
        }
        DBPDataSourceContainer container = NavigatorUtils.getSelectedProject().getDataSourceRegistry().getDataSource(connectionCombo.getText());
        DBPDataSource dataSource = container == null ? null : container.getDataSource();
        return dataSource == null ? null : dataSource.getDefaultContext();
    }

    /**
     * Only builds and shows the prompt and the message; unlike DBeaver's AI chat, which sends them
     * to the configured AI service and shows its answer, nothing is sent from this stub and no
     * reply ever arrives.
     */
    private void post(AIMessage message, String generatorId) {
        String prompt = "(no prompt generator registered with id " + generatorId + ")";
        for (IConfigurationElement generator : Platform.getExtensionRegistry().getConfigurationElementsFor(PROMPTS_POINT)) {
            if (generatorId.equals(generator.getAttribute("id"))) {
                try {
                    prompt = ((AIPromptAbstract) generator.createExecutableExtension("class")).build(new AIDatabaseContext(getExecutionContext()));
                } catch (CoreException e) {
                    prompt = "(prompt generator " + generatorId + " failed: " + e.getMessage() + ")";
                }
            }
        }
        append("=== System prompt (generator " + generatorId + ") ===\n" + prompt
            + "\n\n=== Message (" + message.getRole() + ") ===\n" + message.getContent()
            + "\n\n=== Shown to the user ===\n" + message.getDisplayMessage()
            + "\n\n(No AI service is connected: nothing was sent, no answer will come.)\n\n");
    }

    private void append(String text) {
        conversation.append(text);
    }

    private void selectFunction() {
        IConfigurationElement function = functions.get(functionCombo.getSelectionIndex());
        StringJoiner template = new StringJoiner(", ", "{", "}");
        StringJoiner parameters = new StringJoiner("; ");
        for (IConfigurationElement parameter : function.getChildren("parameter")) {
            template.add("\"" + parameter.getAttribute("name") + "\": \"\"");
            parameters.add(parameter.getAttribute("name") + ": " + parameter.getAttribute("description")
                + ("true".equals(parameter.getAttribute("required")) ? " (required)" : ""));
        }
        functionDescription.setText(function.getAttribute("description") + "  [" + parameters + "]");
        argumentsText.setText(template.toString());
        functionDescription.getParent().layout(true, true);
    }

    private void callFunction() {
        lastResult = null;
        runActionButton.setEnabled(false);
        if (functionCombo.getSelectionIndex() < 0) {
            resultText.setText("No AI function is registered.");
            return;
        }
        IConfigurationElement function = functions.get(functionCombo.getSelectionIndex());
        try {
            Map<String, Object> arguments = parseArguments(argumentsText.getText());
            AIFunction instance = (AIFunction) function.createExecutableExtension("class");
            lastResult = instance.callFunction(new AIFunctionContext(new VoidProgressMonitor(), getExecutionContext()), arguments);
            resultText.setText(lastResult.getType() + ": " + lastResult.getText());
            runActionButton.setEnabled(lastResult.getCallback() != null);
            append("=== Function " + function.getAttribute("id") + " " + argumentsText.getText() + " ===\n" + lastResult.getText() + "\n\n");
        } catch (Exception e) {
            resultText.setText("Error: " + e.getMessage());
        }
    }

    private void runAction() {
        try {
            lastResult.getCallback().runTask(new VoidProgressMonitor());
        } catch (Exception e) {
            resultText.setText("Error: " + e.getMessage());
        }
    }

    /** A flat JSON object: string, number, true/false and null values. */
    static Map<String, Object> parseArguments(String text) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        String body = text.strip();
        if (!body.startsWith("{") || !body.endsWith("}")) {
            throw new IllegalArgumentException("The arguments must be a JSON object, e.g. {\"name\": \"value\"}");
        }
        body = body.substring(1, body.length() - 1);
        Matcher matcher = ENTRY.matcher(body);
        int position = 0;
        while (!body.substring(position).isBlank()) {
            if (!matcher.find(position) || matcher.start() != position) {
                throw new IllegalArgumentException("Invalid JSON near: " + body.substring(position).strip());
            }
            String literal = matcher.group(3);
            Object value = matcher.group(2) != null ? unescape(matcher.group(2))
                : literal.equals("null") ? null
                : literal.equals("true") || literal.equals("false") ? (Object) Boolean.valueOf(literal)
                : literal.matches("-?\\d+") ? (Object) Long.valueOf(literal) : (Object) Double.valueOf(literal);
            arguments.put(unescape(matcher.group(1)), value);
            position = matcher.end();
        }
        return arguments;
    }

    private static String unescape(String text) {
        return Pattern.compile("\\\\(.)").matcher(text).replaceAll(m -> switch (m.group(1)) {
            case "n" -> "\n";
            case "t" -> "\t";
            default -> Matcher.quoteReplacement(m.group(1));
        });
    }

    @Override
    public void setFocus() {
        conversation.setFocus();
    }
}
