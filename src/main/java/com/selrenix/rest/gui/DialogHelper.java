package com.selrenix.rest.gui;

import java.awt.Window;

public class DialogHelper {

    /**
     * centres the dialog on its parent, or on the screen when there is none
     */
    public static void position(Window parent, Window dialog) {
        // A null parent centres the dialog on the screen.
        dialog.setLocationRelativeTo(parent);
    }
}
