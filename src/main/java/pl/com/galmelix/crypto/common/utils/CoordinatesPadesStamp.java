/*
 * Holds a page number and a stamp rectangle given as left edge, width, bottom edge and height,
 * either set directly or parsed from the text values of five task elements.
 */
package pl.com.galmelix.crypto.common.utils;

import pl.com.galmelix.xml.tasks.Page;
import pl.com.galmelix.xml.tasks.StampBottom;
import pl.com.galmelix.xml.tasks.StampHeight;
import pl.com.galmelix.xml.tasks.StampLeft;
import pl.com.galmelix.xml.tasks.StampWidth;

public class CoordinatesPadesStamp {
    private int page;
    private float stampLeft;
    private float stampWidth;
    private float stampBottom;
    private float stampHeight;

    /**
     * Leaves every field at zero until the setters fill them.
     */
    public CoordinatesPadesStamp() {
    }

    /**
     * Parses only when all five elements are present; if any is null, no field is set and all stay
     * zero, so there is never a partial result.
     */
    public CoordinatesPadesStamp(Page page, StampLeft stampLeft, StampWidth stampWidth, StampBottom stampBottom, StampHeight stampHeight) {
        if (page != null && stampLeft != null && stampWidth != null && stampBottom != null && stampHeight != null) {
            // Integer.parseInt throws NumberFormatException on text such as "1.0" or " 1", while
            // Float.parseFloat accepts "12.5" and ignores surrounding whitespace.
            this.page = Integer.parseInt(page.getValue());
            this.stampLeft = Float.parseFloat(stampLeft.getValue());
            this.stampWidth = Float.parseFloat(stampWidth.getValue());
            this.stampBottom = Float.parseFloat(stampBottom.getValue());
            this.stampHeight = Float.parseFloat(stampHeight.getValue());
        }
    }

    /**
     * Stores the values unchanged, with no range or sign checks.
     */
    public CoordinatesPadesStamp(int page, float stampLeft, float stampWidth, float stampBottom, float stampHeight) {
        this.page = page;
        this.stampLeft = stampLeft;
        this.stampWidth = stampWidth;
        this.stampBottom = stampBottom;
        this.stampHeight = stampHeight;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public float getStampLeft() {
        return stampLeft;
    }

    public void setStampLeft(float stampLeft) {
        this.stampLeft = stampLeft;
    }

    public float getStampWidth() {
        return stampWidth;
    }

    public void setStampWidth(float stampWidth) {
        this.stampWidth = stampWidth;
    }

    public float getStampBottom() {
        return stampBottom;
    }

    public void setStampBottom(float stampBottom) {
        this.stampBottom = stampBottom;
    }

    public float getStampHeight() {
        return stampHeight;
    }

    public void setStampHeight(float stampHeight) {
        this.stampHeight = stampHeight;
    }
}
