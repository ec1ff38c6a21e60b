// Stand-in for the Cumulus ModalForm: a question with two buttons.
package org.geysermc.cumulus.form;

import java.util.function.Consumer;

import org.geysermc.cumulus.response.ModalFormResponse;

public class ModalForm extends Form {
    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final ModalForm form = new ModalForm();
        private String button1 = "";
        private String button2 = "";

        public Builder title(String title) { form.title = title; return this; }
        public Builder content(String content) { form.content = content; return this; }
        public Builder button1(String text) { button1 = text; return this; }
        public Builder button2(String text) { button2 = text; return this; }
        public Builder closedOrInvalidResultHandler(Runnable handler) { form.closed = handler; return this; }

        public Builder validResultHandler(Consumer<ModalFormResponse> handler) {
            form.clicked = i -> handler.accept(new ModalFormResponse(i));
            return this;
        }

        public ModalForm build() {
            form.buttons.add(button1);
            form.buttons.add(button2);
            return form;
        }
    }
}
