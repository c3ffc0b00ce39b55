package com.eltano.audiodankifier.utils.ui.positionmodifier;

/**
 * Told when the user moves one end of the selection with a {@link PositionModifierView} button.
 */
public interface PositionModifierListener {
    /**
     * @param thumbIndex 0 for the selection start, 1 for the stop
     * @param offset     milliseconds to move it by, negative to move back
     */
    void onPositionModified(int thumbIndex, int offset);
}
