/*
 * Small Swing helpers: one adds a component with GridBagConstraints built from separate arguments,
 * and the other makes a text area wrap whole words.
 */
package com.selrenix.tools;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JTextArea;

public class GridBagHelper {

    /**
     * adds the component to a container with a GridBagLayout
     */
    public static void add(Container container, Component component, int x, int y, int width, int height,
                           double weightx, double weighty, int fill, Insets insets, int anchor) {
        // The constraints constructor takes anchor before fill, the reverse of this method's
        // parameters, and internal padding is zero.
        container.add(component, new GridBagConstraints(x, y, width, height, weightx, weighty, anchor, fill, insets, 0, 0));
    }

    public static void configure(JTextArea textArea) {
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
    }
}
