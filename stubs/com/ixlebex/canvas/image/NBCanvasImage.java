// Stand-in for the canvas library's rendered image (native in origin): size and pixels of a rendered label.
package com.ixlebex.canvas.image;

public class NBCanvasImage {
    public int width;
    public int height;
    /** bytes per pixel: 4 (alpha, red, green, blue) */
    public int channels;
    /** row-major, channels bytes a pixel */
    public byte[] data;
}
