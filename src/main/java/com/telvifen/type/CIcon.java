package com.telvifen.type;

import com.telvifen.graphics.CImage;
import com.telvifen.graphics.CWritableImage;
import com.telvifen.graphics.HiDPIUtils;
import com.telvifen.graphics.ResolutionImageSet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

import res.Core_Res;

/**
 * An icon of the UI: wraps a Swing Icon ([getJIcon]) and offers the shared icons of the editor.
 */
public class CIcon {

    private static final int DEFAULT_SIZE = 16;

    private Icon icon;

    /** Built on first use of [getJFilledBGIcon] */
    private FilledIcon filledIcon;

    public CIcon(Icon icon) {
        this.icon = icon;
    }

    /**
     * An icon showing [image] at its own size; a multi-resolution image is drawn with the variant
     * that fits the screen scale.
     */
    public CIcon(Image image) {
        // Width and height of -1 mean the image is drawn at its own size.
        this.icon = new ImageDrawingIcon(image, -1, -1);
    }

    /**
     * An icon of width x height from an image file.
     *
     * @param path a classpath resource path (res/<path>) when [isResource], else a file path
     */
    public CIcon(String path, int width, int height, boolean isResource) {
        Image image;
        try {
            // Any failure to find or read the image becomes an IllegalStateException that names
            // the path.
            URL url = isResource ? Core_Res.INSTANCE.getResource(path) : new File(path).toURI().toURL();
            image = ImageIO.read(url);
        } catch (Exception e) {
            throw new IllegalStateException("icon not found : " + path, e);
        }
        this.icon = new ImageDrawingIcon(image, width, height);
    }

    /** For subclasses that set [jIcon] themselves. */
    protected CIcon() {
    }

    public Icon getJIcon() {
        return icon;
    }

    protected void setJIcon(Icon icon) {
        this.icon = icon;
        // The cached filled icon wraps the old icon, so it is dropped and rebuilt on next use.
        this.filledIcon = null;
    }

    /**
     * This icon over the icon background colour ([FilledIcon.setBackgroundColor]); null while that
     * colour is fully transparent.
     */
    public Icon getJFilledBGIcon() {
        Color bg = FilledIcon.getBackgroundColor();
        // Checked on every call, so a later change of background colour is followed.
        if (bg == null || bg.getAlpha() == 0) {
            return null;
        }
        if (filledIcon == null) {
            // Built once and reused for this CIcon until setJIcon replaces the icon.
            filledIcon = new FilledIcon(icon);
        }
        return filledIcon;
    }

    public int getIconWidth() {
        return icon.getIconWidth();
    }

    public int getIconHeight() {
        return icon.getIconHeight();
    }

    /**
     * The icon painted into a new transparent image of the icon size.
     */
    public CImage createImage() {
        // At least 1 x 1, so a 0 x 0 icon such as empty() still yields an image.
        int w = Math.max(1, getIconWidth());
        int h = Math.max(1, getIconHeight());
        CWritableImage image = new CWritableImage(w, h, com.telvifen.graphics.ImageType.INT_ARGB);
        Graphics2D g = image.getJBufferedImage().createGraphics();
        try {
            // The component is null here, so icons must not depend on one; SeparatorIcon falls
            // back to gray.
            icon.paintIcon(null, g, 0, 0);
        } finally {
            g.dispose();
        }
        return image;
    }

    /*
     * shared icons
     */
    private static CIcon emptyIcon;
    private static CIcon blankIcon;
    private static CIcon separatorIcon;
    private static CIcon artPathIcon;
    private static CIcon partIcon;
    private static CIcon textureIcon;
    private static CIcon popupIcon;

    /** A 0 x 0 icon, for an item without icon. */
    public static synchronized CIcon empty() {
        // Lazy creation under the class lock, so concurrent callers share one instance.
        if (emptyIcon == null) {
            emptyIcon = new CIcon(new BlankIcon(0, 0));
        }
        return emptyIcon;
    }

    /** A transparent 16 x 16 icon that keeps the place of an icon. */
    public static synchronized CIcon blankIcon() {
        if (blankIcon == null) {
            blankIcon = new CIcon(new BlankIcon(DEFAULT_SIZE, DEFAULT_SIZE));
        }
        return blankIcon;
    }

    public static CIcon blank() {
        return blankIcon();
    }

    /** The icon of a tree node that has none of its own. */
    public static CIcon defaultIcon() {
        return blankIcon();
    }

    /** A horizontal rule, marking a separator row in a tree. */
    public static synchronized CIcon separatorIcon() {
        if (separatorIcon == null) {
            separatorIcon = new CIcon(new SeparatorIcon(DEFAULT_SIZE, DEFAULT_SIZE));
        }
        return separatorIcon;
    }

    public static synchronized CIcon artPathIcon() {
        if (artPathIcon == null) {
            // A resource path under res, loaded through HiDPIUtils on first use.
            artPathIcon = loadIcon("image/icons/ArtPath-Colored_16x16_Default.png");
        }
        return artPathIcon;
    }

    public static synchronized CIcon partIcon() {
        if (partIcon == null) {
            partIcon = loadIcon("image/icons/Folder_16x16_Default.png");
        }
        return partIcon;
    }

    public static synchronized CIcon textureIcon() {
        if (textureIcon == null) {
            textureIcon = loadIcon("image/icons/File-Colored_16x16_Default.png");
        }
        return textureIcon;
    }

    /** The caret of a button that opens a popup. */
    public static synchronized CIcon popupIcon() {
        if (popupIcon == null) {
            popupIcon = loadIcon("image/icons/CaretDown_16x16_Default.png");
        }
        return popupIcon;
    }

    /**
     * The icon the system shows for [file], or null when it has none.
     */
    public static CIcon fromFile(File file) {
        // FileSystemView can return null for some files, hence the null check.
        Icon icon = FileSystemView.getFileSystemView().getSystemIcon(file);
        return icon == null ? null : new CIcon(icon);
    }

    private static CIcon loadIcon(String path) {
        return HiDPIUtils.INSTANCE.createIcon(new ResolutionImageSet(path, true), true);
    }

    /**
     * Draws an image at its own size or at a fixed size.
     */
    private static class ImageDrawingIcon implements Icon {
        private final Image image;
        private final int width;
        private final int height;

        ImageDrawingIcon(Image image, int width, int height) {
            this.image = image;
            this.width = width;
            this.height = height;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // A negative width alone selects drawing at the image's own size; height is not
            // tested.
            if (width < 0) {
                g.drawImage(image, x, y, c);
            } else {
                g.drawImage(image, x, y, width, height, c);
            }
        }

        @Override
        public int getIconWidth() {
            // Image.getWidth(null) is -1 while the image's size is not yet known.
            return width < 0 ? image.getWidth(null) : width;
        }

        @Override
        public int getIconHeight() {
            return height < 0 ? image.getHeight(null) : height;
        }
    }

    /**
     * Paints nothing; it only reserves width x height.
     */
    private static class BlankIcon implements Icon {
        private final int width;
        private final int height;

        BlankIcon(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public int getIconHeight() {
            return height;
        }
    }

    private static class SeparatorIcon extends BlankIcon {
        SeparatorIcon(int width, int height) {
            super(width, height);
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Draws on a copy of the Graphics so the colour and stroke changes stay off the
            // caller's Graphics.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                // Uses the component's foreground when there is one, else gray.
                g2.setColor(c != null ? c.getForeground() : Color.GRAY);
                g2.setStroke(new BasicStroke(1f));
                // Example: height 16 at y = 0 puts the line at y = 8, running from x to x + 15.
                int cy = y + getIconHeight() / 2;
                g2.drawLine(x, cy, x + getIconWidth() - 1, cy);
            } finally {
                g2.dispose();
            }
        }
    }
}
