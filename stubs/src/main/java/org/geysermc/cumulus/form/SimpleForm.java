// Stand-in for the Cumulus SimpleForm: a list of buttons.
package org.geysermc.cumulus.form;

import java.util.function.Consumer;

import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.cumulus.util.FormImage;

public class SimpleForm extends Form {
    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final SimpleForm form = new SimpleForm();

        public Builder title(String title) { form.title = title; return this; }
        public Builder content(String content) { form.content = content; return this; }
        public Builder button(String text) { form.buttons.add(text); return this; }
        /**
         * Folds the image into the button text; Cumulus keeps it as the button's own field.
         */
        public Builder button(String text, FormImage image) { form.buttons.add(text + " [image: " + image.data() + "]"); return this; }
        public Builder closedOrInvalidResultHandler(Runnable handler) { form.closed = handler; return this; }

        public Builder validResultHandler(Consumer<SimpleFormResponse> handler) {
            form.clicked = i -> handler.accept(new SimpleFormResponse(i));
            return this;
        }

        public SimpleForm build() { return form; }
    }
}
