/*
 * Draws a segmented audio-level meter and repaints it whenever a new level arrives, either through
 * setLevel or through a "setRecordLevel" event passed to handle. Levels run on a 0 to 32768 scale.
 * The low and high thresholds are stored as fractions of that scale, and each segment's colour
 * depends on where its pixel position falls against those fractions of the bar length.
 * applyParameters reads thresholds, height and orientation from the parameter table, takes colours
 * and width from the int array, and then works out how many segments fit. paintComponent renders
 * into a fresh offscreen image over the parent panel's background and copies that image to the
 * screen.
 */
package com.cyveria.videoapplet;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Hashtable;

import javax.swing.JPanel;

/**
 *
 * Graphic indicator of audio signal level.
 * Indicator depicts low, medium and high ranges of input signal using three configured colors.
 * Threshholds for the ranges are set with parameters "lowLevel" and "highLevel"
 *
 */
public class RecordLevelIndicator extends JPanel implements StatusListener
{

    /**
     * Each segment occupies 8 pixels along the bar: 7 for the segment itself and a 1-pixel gap.
     */
    private static final int SEGMENT_STEP = 8;

    private static final int MARGIN = 5;
    private static final int SEGMENT_WIDTH = 7;

    private static final int BAR_OFFSET = 5;
    /**
     * Levels and thresholds are divided by this value, so a level of 32768 maps to the full bar
     * length.
     */
    private static final int FULL_SCALE = 32768;
    private Image offscreenImage;
    private Graphics offscreenGraphics;
    /**
     * Stored as a fraction of full scale; for example, the default lowLevel 5000 gives 5000 /
     * 32768 ≈ 0.153.
     */
    private double lowThreshold;
    private double highThreshold;

    private Color barColor;
    private int baseColor;
    private int lowColor;
    private int midColor;
    private int highColor;

    private boolean horizontal;
    private int level = 0;
    private int horizontalSegments = 0;
    private int verticalSegments = 0;
    private int width = 290;
    private int height = 20;

    private Hashtable parameters = null;
    private JPanel parentPanel;

    public RecordLevelIndicator(Hashtable parameters, int[] buttonColorsInt, JPanel parentPanel)
    {

        this.parentPanel = parentPanel;

        this.parameters = parameters;

        applyParameters(buttonColorsInt);

        setSize(width, height);
        setOpaque(false);
        setDoubleBuffered(true);
    }

    /**
     * Missing keys fall back to defaultValue, and a present key is cast to String, so values in
     * the table must be strings.
     */
    private String getParameter(String name, String defaultValue)
    {
        if (parameters.containsKey(name))
        {
            return (String)parameters.get(name);
        }
        return defaultValue;
    }

    public void applyParameters(int[] buttonColorsInt)
    {
        try
        {
            // The division is done in double so the thresholds keep their fractions; integer
            // division would make both 0.
            lowThreshold = Integer.parseInt(getParameter("lowLevel", "5000")) / (double)FULL_SCALE;
            highThreshold = Integer.parseInt(getParameter("highLevel", "27000")) / (double)FULL_SCALE;
            // Array layout: index 0 is the base colour, 1 low, 2 mid, 3 high and 4 the bar width
            // in pixels, so at least five entries are needed.
            baseColor = buttonColorsInt[0];
            barColor = new Color(baseColor).darker();
            lowColor = buttonColorsInt[1];
            midColor = buttonColorsInt[2];
            highColor = buttonColorsInt[3];

            width = buttonColorsInt[4];
            height = Integer.parseInt(getParameter("indicatorHeight","18"));

            horizontal = Boolean.valueOf(getParameter("horizontal", "true")).booleanValue();
        }
        catch (Exception e)
        {
            // A parse failure or short array only prints a stack trace; fields assigned before the
            // failure keep their new values, and the rest keep their earlier ones.
            e.printStackTrace();
        }
        // With the default width 290, (290 - 10) / 8 gives 35, so the horizontal loop draws at
        // most segments 1 to 34.
        horizontalSegments = (width - 10) / SEGMENT_STEP;
        verticalSegments = height / SEGMENT_STEP;
    }

    public void setBaseColor(int color)
    {
        baseColor = color;
    }

    public void onStart()
    {
    }

    public void onStop()
    {
    }

    public void onDestroy()
    {
    }

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int value)
    {
        level = value;
        // repaint only schedules a redraw, so rapid level updates may be merged into a single
        // paint.
        repaint();
    }

    private void drawIndicator(Graphics g)
    {
        width = getWidth();

        if (horizontal)
        {
            g.setColor(barColor);
            g.fillRect(MARGIN, MARGIN - 1, width - 15, SEGMENT_WIDTH);  // dark bg
            drawBevel(g, barColor, MARGIN, MARGIN - 1, width - 10, MARGIN + SEGMENT_WIDTH - 1, false);

            Color lowLevelColor = new Color(lowColor);
            Color midLevelColor = new Color(midColor);
            Color highLevelColor = new Color(highColor);
            // Worked example for width 290 and level 16384: the cutoff is 290 * 16384 / 32768 =
            // 145, so the loop breaks at i = 19 (152 >= 145) and lights segments 1 to 18. The low
            // boundary 290 * 0.153 ≈ 44.3 gives the low colour for i 1 to 5. The default high
            // boundary 290 * 27000 / 32768 ≈ 239 gives the mid colour for i 6 to 29, and i 30 to
            // 34 would be high.
            for (int i = 1; i < horizontalSegments; i++)
            {
                if (i * SEGMENT_STEP >= ((width) * level) / FULL_SCALE)
                {
                    break;
                }

                // The lower bound i * 8 > 5 already holds at i = 1, so it excludes no segment in
                // this loop.
                if ((i * SEGMENT_STEP < (width) * lowThreshold) && (i * SEGMENT_STEP > MARGIN))
                {
                    g.setColor(lowLevelColor);
                    // Segment i starts at x = 5 + (i - 1) * 8 + 1; for example, i = 1 starts at x
                    // = 6 and i = 2 at x = 14.
                    int xl = MARGIN + ((i - 1) * SEGMENT_STEP) + 1;
                    g.fillRect(xl, MARGIN, SEGMENT_WIDTH, MARGIN);
                    drawBevel(g, lowLevelColor, xl, MARGIN, xl + SEGMENT_WIDTH, MARGIN + SEGMENT_WIDTH - 2, true);

                }
                else if ((i * SEGMENT_STEP < (width) * highThreshold) && (i * SEGMENT_STEP > (width) * lowThreshold))
                {
                    g.setColor(midLevelColor);
                    int xl = MARGIN + ((i - 1) * SEGMENT_STEP) + 1;
                    g.fillRect(xl, MARGIN, SEGMENT_WIDTH, MARGIN);
                    drawBevel(g, midLevelColor, xl, MARGIN, xl + SEGMENT_WIDTH, MARGIN + SEGMENT_WIDTH - 2, true);


                }

                else if ((i * SEGMENT_STEP < width - 10) && (i * SEGMENT_STEP > (width) * highThreshold))
                {
                    g.setColor(highLevelColor);
                    int xl = MARGIN + ((i - 1) * SEGMENT_STEP) + 1;
                    g.fillRect(xl, MARGIN, SEGMENT_WIDTH, MARGIN);
                    drawBevel(g, highLevelColor, xl, MARGIN, xl + SEGMENT_WIDTH, MARGIN + SEGMENT_WIDTH - 2, true);


                }
            }
        }
        else
        {
            g.fillRect(MARGIN - 1, SEGMENT_WIDTH, SEGMENT_WIDTH, height - 9);
            g.setColor(Color.gray);
            g.drawLine(MARGIN - 1, SEGMENT_WIDTH, MARGIN + 4, SEGMENT_WIDTH);
            g.drawLine(MARGIN - 1, SEGMENT_WIDTH, MARGIN - 1, height - 4);
            // Vertical mode stacks segments upward from the bottom at y = height - i * 8 and
            // applies the same three-range colouring against height instead of width. With the
            // default height 18, verticalSegments is 2, so only segment 1 can be drawn.
            for (int i = 1; i < verticalSegments; i++)
            {
                if (i * SEGMENT_STEP >= (height * level) / FULL_SCALE)
                {
                    break;
                }
                g.setColor(new Color(lowColor));
                if ((i * SEGMENT_STEP < height * lowThreshold) && (i * SEGMENT_STEP > MARGIN))
                {
                    g.fillRect(MARGIN, height - i * SEGMENT_STEP, MARGIN, SEGMENT_WIDTH);
                }
                g.setColor(new Color(midColor));
                if ((i * SEGMENT_STEP < height * highThreshold) && (i * SEGMENT_STEP > height * lowThreshold))
                {
                    g.fillRect(MARGIN, height - i * SEGMENT_STEP, MARGIN, SEGMENT_WIDTH);
                }
                g.setColor(new Color(highColor));
                if ((i * SEGMENT_STEP < height - MARGIN) && (i * SEGMENT_STEP > height * highThreshold))
                {
                    g.fillRect(MARGIN, height - i * SEGMENT_STEP, MARGIN, SEGMENT_WIDTH);
                }
            }
        }
    }

    /*
        During paint operation double buffering is used to minimize flickering
    */

    @Override
    public void paintComponent(Graphics g)
    {
        // A new image is created on every paint at the stored width and height, so its size comes
        // from these fields rather than from the component's laid-out bounds.
        offscreenImage = createImage(width, height);
        offscreenGraphics = offscreenImage.getGraphics();
        // The image is filled with the parent panel's background first, so the areas around the
        // bar match the surrounding panel.
        offscreenGraphics.setColor(parentPanel.getBackground());
        offscreenGraphics.fillRect(0, 0, getSize().width, getSize().height);
        drawIndicator(offscreenGraphics);
        g.drawImage(offscreenImage, 0, 0, this);
    }

    public String getAppletInfo()
    {
        return "Recording Level Indicator applet";
    }


    public void handle(FeatureFlagEvent ev)
    {
        if (ev.hasFirstText())
        {
            String key = ev.getFirstText();
            String value = ev.getSecondText();

            // Only the "setRecordLevel" key is acted on; events with other keys leave the meter
            // unchanged.
            if (key.equals("setRecordLevel"))
            {
                int ilevel = 0;
                try
                {
                    ilevel = Integer.parseInt(value.trim());
                }
                catch (NumberFormatException e)
                {
                    // When the value is not an integer, ilevel stays 0, so the meter drops to
                    // empty instead of keeping its last level.
                    CyveriaVideoApplet.SystemOutPrintlnWithTime("number format error " + e);
                    e.printStackTrace();
                }
                setLevel(ilevel);
            }


        }
    }

    /**
     * Returns the configured width field rather than the laid-out width, so the width = getWidth()
     * step in drawIndicator keeps the configured value.
     */
    @Override
    public int getWidth()
    {
        return width;
    }

    /**
     * Draws a one-pixel frame with the top and left edges in the first colour and the right and
     * bottom edges in the second. raised makes the top-left brighter and the bottom-right darker;
     * sunken does the reverse.
     */
    public void drawBevel(Graphics g, Color col, int x1, int y1, int x2, int y2, boolean raised)
    {
        Color bevelColor1 = null;
        Color bevelColor2 = null;

        if (raised)
        {
            bevelColor1 = col.brighter();
            bevelColor2 = col.darker();

        }

        else
        {
            bevelColor1 = col.darker();
            bevelColor2 = col.brighter();
        }

        g.setColor(bevelColor1);
        g.drawLine(x1, y1, x2, y1);
        g.drawLine(x1, y1, x1, y2);


        g.setColor(bevelColor2);
        g.drawLine(x2, y1, x2, y2);
        g.drawLine(x1, y2, x2, y2);
    }

}
