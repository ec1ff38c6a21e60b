// Stand-in for the Cumulus SimpleFormResponse.
package org.geysermc.cumulus.response;

public record SimpleFormResponse(int clickedButtonId) {
}
