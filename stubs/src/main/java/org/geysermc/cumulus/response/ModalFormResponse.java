// Stand-in for the Cumulus ModalFormResponse: button 0 is the first.
package org.geysermc.cumulus.response;

public record ModalFormResponse(int clickedButtonId) {
    public boolean clickedFirst() { return clickedButtonId == 0; }
}
