// Stand-in for the Cumulus Form: what a Bedrock client shows (title, content, buttons) and how it answers.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public abstract class Form {
    protected String title = "";
    protected String content = "";
    protected final List<String> buttons = new ArrayList<>();
    protected Runnable closed = () -> {};
    protected Consumer<Integer> clicked = i -> {};

    public String title() { return title; }
    public String content() { return content; }

    /** The buttons as the client lists them, each with its image. */
    public List<String> buttons() { return buttons; }

    /** The client pressed button {@code index} (counted from 0); an index past the buttons counts as invalid. */
    public void respond(int index) {
        if (index < 0 || index >= buttons.size()) closed.run(); else clicked.accept(index);
    }

    public void close() { closed.run(); }
}
