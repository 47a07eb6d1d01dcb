package com.wm.g11n.text;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This is a drop-in replacement for <code>javax.swing.JTextArea</code>
 * which uses a LineWrappedDocument (and so java.text.BreakIterator) for
 * wrapping text.
 *
 * <pre>
 * Characteristics and expectations of the LineBreakTextArea:
 *
 * <ul>
 *    <li> The logic for the setMimimumSize, setPreferredSize, etc. is in no way
 *         to be considered complete as there are a number of corner cases that
 *         may or may not have been covered by this code.
 * 
 *    <li> to wrap it must have a defined width greater than 0 or a parent
 *         which has a defined width greater than 0
 *
 *    <li> you can force words longer than the object's width to be wrapped by
 *         invoking setForceTrimLongStrings(true) before invoking setText
 *
 * </ul>
 *</pre>
 */

public class LineBreakTextArea extends javax.swing.JTextArea
{
    /**
     * A switch for debug output
     */
    protected boolean debug = false;

    /**
     * Flag for whether or not to force the trimming of long strings
     */
    private boolean forceTrimLongStrings;

    /**
     * A wrapping flag.
     */
    private boolean wrapping;


    /**
     * A switch for compatability issues with certain platforms
     */
    protected boolean needsPlatformLobotomy;


    /**
     * The number of rows used when computing the minimum and preferred heights
     */
    private int rows;


    /**
     * A cached value of the minimum size for this LineBreakTextArea
     */
    private java.awt.Dimension minimumSize;


    /**
     * A flag to indicate whether or not there is a minimum set for this
     * LineBreakTextArea.
     */
    private boolean isMinimumSizeSet = false;

    /**
     * The MAGIC_VALUE is in effect a default value for width. It is retrieved
     * during the construction of this LineBreakTextArea and is used to set 
     * the size of the LineBreakTextArea if no other size is determinable
     */
    protected int MAGIC_VALUE;

    /**
     * A cached value to indicate whether or not the LineBreakTextArea is
     * opaque or not
     */
    private boolean isOpaque;



    /**
     * A method to access the <code>isOpaque</code> property of this
     * LineBreakTextArea
     *
     * @return the value of the <code>isOpaque</code> property
     */
    public boolean isOpaque()
    {
        // Returns this class's own flag. setOpaque here never changes JComponent's opaque
        // property.
        return isOpaque;
    }



    /**
     * A method to set wheter or not the text should wrap
     */
    public void setWrapping(boolean wrap)
    {
        wrapping = wrap;
        // Turning wrapping on or off changes where lines break, so the lines are rebuilt.
        resetWidth();
    }



    /**
     * A method to access the <code>wrapping</code> property of this
     * LineBreakTextArea
     *
     * @return the value of the <code>wrapping</code> property
     */
    public boolean getWrapping()
    {
        return wrapping;
    }




    /**
     * A method to set whether or not the LineBreakTextArea is opaque or not
     *
     * @param isOpaque the new 'opaqueness' value
     * @see javax.swing.JComponent#setOpaque(boolean)
     */
    public void setOpaque(boolean isOpaque)
    {
        // Only the local field is stored; super.setOpaque is not called.
        this.isOpaque = isOpaque;
    }




    /**
     * A method for setting the new size of this LineBreakTextArea and
     * resetting the width of the text wrap.
     *
     * @param width the new width
     * @param height the new height
     *
     * @see java.awt.Component#setSize(int, int)
     */
    public void setSize(int width, int height)
    {
        super.setSize(width, height);
        // The wrap width follows the new width, so every line is rebuilt.
        resetWidth();
    }




    /**
     * Another method for setting the new size of this LineBreakTextArea and
     * resetting the width of the text wrap.
     *
     * @param size the new size
     *
     * @see java.awt.Component#setSize(int, int)
     */
    public void setSize(Dimension size)
    {
        super.setSize(size.width, size.height);
        resetWidth();
    }




    /**
     * A method to determine whether or not the minimum size was set in this
     * LineBreakTextArea.
     *
     * @return a boolean value representing whether or not there is a minimum
     *         size set for this LineBreakTextArea
     */
    public boolean isMinimumSizeSet()
    {
        return isMinimumSizeSet;
    }




    /**
     * A method for setting the minimum size of this LineBreakTextArea. If
     * the <code>minimumSize</code> parameter is null, the minimum size will
     * be set to zero for both height and width
     *
     * @param minimumSize the new minimum size
     *
     * @see javax.swing.JComponent#setMinimumSize(Dimension)
     */
    public void setMinimumSize(Dimension minimumSize)
    {
        if(minimumSize == null)
        {
            isMinimumSizeSet = false;
            this.minimumSize = new Dimension(0, 0);
            // Null also clears the superclass minimum, so getMinimumSize falls back to super.
            super.setMinimumSize(null);
            return;
        }

        // Negative sizes are rejected before any state changes, so a failed call keeps the old
        // minimum.
        if(minimumSize.width < 0)
        {
          throw new IllegalArgumentException();
        }
        if (minimumSize.height < 0)
        {
          throw new IllegalArgumentException();
        }

        // A copy, so later changes to the caller's Dimension do not alter the cached minimum.
        this.minimumSize = new Dimension(minimumSize.width, minimumSize.height);
        super.setMinimumSize(this.minimumSize);
        isMinimumSizeSet = true;
    }



    /**
     * A method to return the minimum size of this LineBreakTextArea.
     * Note that in the case that no minimum size is set, the minimum
     * size of the superclass is returned.
     *
     * @return the minimum size of this LineBreakTextArea
     *
     * @see javax.swing.JComponent#getMinimumSize()
     */
    public Dimension getMinimumSize()
    {
        if(!isMinimumSizeSet)
        {
            return super.getMinimumSize();
        }

        if(minimumSize == null)
        {
            // this should never happen
            return super.getMinimumSize();
        }

        // Height never drops below rows times row height. For example, 3 rows of 16 px give 48.
        int magicValue = rows * getRowHeight();

        if(minimumSize.height < magicValue)
        {
            return new Dimension(minimumSize.width, magicValue);
        }

        return new Dimension(minimumSize.width, minimumSize.height);
    }




    /**
     * A method for setting the preferred size of this LineBreakTextArea.
     * It should be noted that in the case that the preferredSize parameter
     * is null and there is a minimum size set for this LineBreakTextArea,
     * the preferredSize parameter will be taken as the minimumSize of this
     * LineBreakTextArea
     *
     * @param preferredSize the preferred size of this LineBreakTextArea
     *
     * @see javax.swing.JComponent#setPreferredSize(Dimension)
     */
    public void setPreferredSize(Dimension preferredSize)
    {
        // A null size with no minimum set is passed on to super as null.
        if((preferredSize == null) && (isMinimumSizeSet))
        {
            preferredSize = new Dimension(minimumSize);
        }

        if(isMinimumSizeSet)
        {
            // The caller's Dimension is raised in place to the minimum width.
            if(preferredSize.width < minimumSize.width)
            {
                preferredSize.width = minimumSize.width;
            }
        }

        super.setPreferredSize(preferredSize);
    }




    /**
     * A method for returning the preferred size of this LineBreakTextArea. In
     * the case that the preferredSize is not defined, this method will return
     * the minimumSize, if defined. In the case that neither preferredSize nor
     * minimumSize are defined, this method will return null.
     *
     * @return the preferredSize for this LineBreakTextArea
     *
     * @see javax.swing.JComponent#getPreferredSize()
     */
    public Dimension getPreferredSize()
    {
        Dimension preferredSize = super.getPreferredSize();

        if((preferredSize == null) && (isMinimumSizeSet))
        {
            // Returns the cached field itself, not a copy.
            return minimumSize;
        }
        else if (preferredSize == null)
        {
            return null;
        }

        int modifiedPreferredWidth = 0;

        int width;

        // Check to see that the graphics configuration is not null and grab
        // it's width, otherwise, grab the preferred width.
        try
        {
            // Width is capped at the screen width from the graphics configuration. Without a
            // configuration the call throws, and the preferred width is kept.
            if(!needsPlatformLobotomy)
                width = getGraphicsConfiguration().getBounds().width;
            else
            {
                width = preferredSize.width;

            }
        }
        catch(NullPointerException npex)
        {
          width = preferredSize.width;

        }
        catch(Exception ex)
        {
          width = preferredSize.width;

        }

        if(width < preferredSize.width)
            modifiedPreferredWidth = width;
        else
            modifiedPreferredWidth = preferredSize.width;

        int magicValue = rows * getRowHeight();

        int modifiedPreferredHeight = (preferredSize.height < magicValue) ? magicValue : preferredSize.height;
        preferredSize.height = modifiedPreferredHeight;

        // The capped width is written back only when a minimum size is set; otherwise the width
        // stays as super gave it.
        if(isMinimumSizeSet)
        {
            if(modifiedPreferredWidth < minimumSize.width)
                modifiedPreferredWidth = minimumSize.width;
            preferredSize.width = modifiedPreferredWidth;
        }

        return preferredSize;
    }



    /**
     * A method for returning the number of rows that this textArea is set to
     * hold.
     *
     * @return the number of rows in this textArea
     */
    public int getRows()
    {
        return rows;
    }



    /**
     * A method for setting the number of rows that this textArea is set to
     * hold.
     *
     * @param rows the number of rows
     */
    public void setRows(int rows)
    {
        super.setRows(rows);
        this.rows = rows;
    }



    /**
     * A method for determining the current size setting of this textArea
     *
     * @return the LineBreakTextArea's width
     */
    private int checkSize()
    {
        // Width comes from the bounds, then the preferred width, then a third of the screen width,
        // then MAGIC_VALUE. For example, a 1200 px screen gives 400. When a minimum is set, the
        // result is raised to the minimum width.
        int width = 0;

        java.awt.Rectangle bounds = getBounds();
        if(bounds.width != 0)
        {
            return bounds.width;
        }

        Dimension currentSize = getPreferredSize();

        int currentWidth = 0;

        // With needsPlatformLobotomy set, the preferred width is used even when it is zero.
        if(((currentSize != null) && (currentSize.width != 0)) || needsPlatformLobotomy)
        {
            currentWidth = currentSize.width;
        }
        else
        {
            try
            {
                currentWidth = getGraphicsConfiguration().getBounds().width / 3;
                if(isMinimumSizeSet)
                {
                  currentWidth = minimumSize.width;
                }
            }
            catch(NullPointerException npex)
            {
                if(isMinimumSizeSet)
                {
                    currentWidth = minimumSize.width;
                }
                else
                {
                    currentWidth = MAGIC_VALUE;
                }
            }
        }
        width = currentWidth;

        if(isMinimumSizeSet)
        {
            width = (currentSize.width < minimumSize.width) ? minimumSize.width : currentSize.width;
        }

        return width;
    }



    /**
     * A method for setting the trimming of words longer than the
     * LineBreakTextArea's width the default value of this setting is false
     *
     * @param forceTrimLongStrings The force trimming setting
     */
    public void setForceTrimLongStrings(boolean forceTrimLongStrings)
    {
        this.forceTrimLongStrings = forceTrimLongStrings;
        // Forcing changes where lines break, so the lines are rebuilt.
        resetWidth();

    }



    /**
     * A method for setting the locale -- when the underlying document's locale
     * is set -- this, in turns, sets the locale object in the BreakIterator
     * used by this LineWrappedDocument.
     *
     * @param locale The new Java locale object.
     * @see LineWrappedDocument#setLocale(Locale)
     */
    public void setLocale(Locale locale)
    {
        // Assumes the document is still a LineWrappedDocument; another document type fails this
        // cast.
        LineWrappedDocument lineWrappedDocument = (LineWrappedDocument)getDocument();
        if(lineWrappedDocument != null)
        {
          lineWrappedDocument.setLocale(locale);
        }
        // Break positions depend on the locale, so the lines are rebuilt.
        resetWidth();
    }



    /**
     * A method for getting the current setting for the trimming of long words
     *
     * @return The current trim setting.
     * @see #setForceTrimLongStrings(boolean)
     */
    public boolean getForceTrimLongStrings()
    {
        return forceTrimLongStrings;
    }



    /**
     * The one and only constructor which is and should be the default
     * constructor for this class. The width for this LineBreakTextArea is
     * first taken from its bounds, then from the preferred size; if that
     * fails the width is taken from the graphics configuration object,
     * otherwise, MAGIC_VALUE is used.
     *
     * @see LineBreakTextArea
     * @see #MAGIC_VALUE
     */
    public LineBreakTextArea()
    {
        super(new LineWrappedDocument());
        int width;
        // checkSize runs before the fields below are assigned, so it sees MAGIC_VALUE as 0 and
        // both flags as false.
        width = checkSize();

        ((LineWrappedDocument)getDocument()).setWrappingParams(width, getFontMetrics(getFont()), forceTrimLongStrings);

        forceTrimLongStrings = false;

        minimumSize = new Dimension(0, 0);

        isMinimumSizeSet = false;

        needsPlatformLobotomy = false;

        isOpaque = false;
        wrapping = true;
        java.util.Properties props = System.getProperties();
        String javaVersion = props.getProperty("java.version");
        String osName = props.getProperty("os.name");

        // The flag makes getPreferredSize and checkSize use the preferred width instead of the
        // screen width.
        if(javaVersion.startsWith("1.2"))
        {
            // Java 1.2.x needs to be lobotomized.
            needsPlatformLobotomy = true;
        }
        if(osName.startsWith("HP"))
        {
            // HP needs to be lobotomized too
            needsPlatformLobotomy = true;
        }

        try
        {
            ResourceBundle resourceBundle = ResourceBundle.getBundle("com.wm.g11n.resources.LineBreakTextAreaMessages");
            // The resource must be an Integer. 420 is used only when the bundle or key is missing.
            MAGIC_VALUE = ((Integer)resourceBundle.getObject("minimum.size")).intValue();
        }
        catch(MissingResourceException mrex)
        {
            MAGIC_VALUE = 420;
        }

        addComponentListener(new ComponentAdapter()
                             {
                                 public void componentResized(ComponentEvent componentEvent)
                                 {
                                     LineBreakTextArea source = (LineBreakTextArea)componentEvent.getComponent();

                                     Rectangle bounds = source.getBounds();

                                     // Resizes to an empty size, or while the area has no parent,
                                     // leave the wrap width alone.
                                     if((bounds.width != 0) && (bounds.height != 0) && (source.getParent() != null))
                                     {
                                         source.resetWidth();
                                     }
                                 }
                             }
        );
    } // LineBreakTextArea()


    public void setText(String text)
    {
      super.setText(text);
      // The content is replaced wholesale, so wrapping restarts from row 0 at the current width.
      resetWidth();
    }

    /**
     * A method for resetting the width of text wrapping (invoked when the
     * LineBreakTextArea is resized). With wrapping turned off the document
     * is given a width of 0, so lines break only at newlines
     */
    public void resetWidth()
    {
        int width;

        width = checkSize();

        LineWrappedDocument lineWrappedDocument = (LineWrappedDocument)getDocument();

        if(lineWrappedDocument != null)
        {
            // Parameters are set before remapping because remapLines reads the width and font
            // metrics.
            lineWrappedDocument.setWrappingParams(wrapping ? width : 0, getFontMetrics(getFont()), forceTrimLongStrings);
            lineWrappedDocument.remapLines();
        }
    }
}// LineBreakTextArea
