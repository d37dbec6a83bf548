// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.ai.prompt;

import java.util.*;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;

/** A prompt generator (extension point host.standin.aiPrompts); build(context) gives the whole prompt text. */
public abstract class AIPromptAbstract {
    private final List<String> instructions = new ArrayList<>();
    private final List<String> contexts = new ArrayList<>();

    public abstract String generatorId();

    protected abstract void initializePrompt(AIDatabaseContext context);

    public AIPromptAbstract addInstructions(String... texts) {
        instructions.addAll(List.of(texts));
        return this;
    }

    public AIPromptAbstract addContexts(String... texts) {
        contexts.addAll(List.of(texts));
        return this;
    }

    /** The instructions, then "Context:" and the contexts, parts separated by blank lines. */
    public synchronized String build(AIDatabaseContext context) {
        instructions.clear();
        contexts.clear();
        initializePrompt(context);
        String text = String.join("\n\n", instructions.stream().map(String::strip).toList());
        return contexts.isEmpty() ? text : text + "\n\nContext:\n" + String.join("\n", contexts);
    }
}
