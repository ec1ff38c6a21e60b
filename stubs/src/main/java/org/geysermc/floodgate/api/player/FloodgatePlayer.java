// Stand-in for the Floodgate API's FloodgatePlayer: a Bedrock player to whom forms are sent.
package org.geysermc.floodgate.api.player;

import java.util.UUID;
import java.util.function.Consumer;

import org.geysermc.cumulus.form.Form;

public class FloodgatePlayer {
    private final UUID uuid;
    private final Consumer<Form> client;

    /** The client stands for the Bedrock app: it shows the form and later answers it. */
    public FloodgatePlayer(UUID uuid, Consumer<Form> client) {
        this.uuid = uuid;
        this.client = client;
    }

    public UUID getCorrectUniqueId() { return uuid; }

    public boolean sendForm(Form form) {
        client.accept(form);
        return true;
    }
}
