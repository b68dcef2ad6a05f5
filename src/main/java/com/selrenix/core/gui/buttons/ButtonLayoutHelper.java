package com.selrenix.core.gui.buttons;

import java.awt.Dimension;

import javax.swing.JButton;

public class ButtonLayoutHelper {

    private static final int MINIMUM_WIDTH = 100;

    /**
     * gives the button the common minimum width of dialog buttons
     */
    public static void arrange(JButton button) {
        Dimension size = button.getPreferredSize();
        // Only widens the button: a label needing more than 100 pixels keeps its own preferred
        // width.
        size.width = Math.max(size.width, MINIMUM_WIDTH);
        button.setPreferredSize(size);
        button.setMinimumSize(size);
    }
}
