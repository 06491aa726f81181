/*
 * Stand-in for the image picker library's ImageEntry (net.yazeed44.imagepicker), which can't be
 * had from the registries: one picked image file.
 */
package net.yazeed44.imagepicker.model;

public class ImageEntry {
    public final String path;

    public ImageEntry(String path) {
        this.path = path;
    }
}
