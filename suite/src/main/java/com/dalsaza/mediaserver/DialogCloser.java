package com.dalsaza.mediaserver;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hides and disposes a login popup when fired.
 */
final class DialogCloser implements ActionListener {

    /** The dialog. */
    private LoginPopup dialog;

    /**
     * Instantiates a new dialog closer.
     *
     * @param d the dialog to close
     */
    DialogCloser(final LoginPopup d) {
        this.dialog = d;
    }

    /**
     * A Swing Timer calls this on the event dispatch thread. It hides the dialog, then disposes it
     * to free its native window resources.
     */
    @Override
    public final void actionPerformed(final ActionEvent e) {
        dialog.setVisible(false);
        dialog.dispose();
    }
}
