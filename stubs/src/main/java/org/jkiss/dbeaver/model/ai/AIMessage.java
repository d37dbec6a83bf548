// Plain stand-in for the host's API, written from the plug-in's callers.
package org.jkiss.dbeaver.model.ai;

/** A chat message: its role, the content sent to the model and the text shown to the user. */
public record AIMessage(Role getRole, String getContent, String getDisplayMessage) {
    public enum Role { USER }

    /** A message made for the user: query goes to the model, userMessage is shown. */
    public static AIMessage userAutoMessage(String query, String userMessage) {
        return new AIMessage(Role.USER, query, userMessage);
    }
}
