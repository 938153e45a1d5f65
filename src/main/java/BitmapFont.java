/*
 * Renders text with a bitmap font held in one image with two 8-pixel rows of glyphs: row 0 holds
 * the characters from space to '?', row 1 the letters, and lowercase is drawn with the uppercase
 * glyphs. The offset tables give each glyph's left edge in its row, so a glyph's width is the
 * difference of neighbouring entries. drawText clips to one glyph cell at a time and draws the
 * whole image shifted under it, and textWidth sums the same advances for alignment.
 * drawWrappedText splits lines and hands each one to drawText or to the device font, while
 * drawPanel draws a framed box that does not use the font.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont
{
        /*
         * instance of midlet class
         */
        static Mid midlet;
        
        /*
         * array of x offsets for characters below 'A' (first image row)
         */
        private static short[] lowerOffsets =
        {
                0,5,8,8,15,22,27,27,31,31,31,38,38,42,47,50,55,60,65,70,75,80,85,90,95,100,105,108,112,117,121,126,131
        };
        
        /*
         * array of x offsets for letters (second image row)
         */
        private static short[] upperOffsets =
        {
                0,5,10,15,20,25,30,35,40,43,47,52,57,64,69,74,79,84,89,94,99,104,109,116,121,126,131
        };
        
        /*
         * field containing the font image
         */
        private static Image fontImage;
    
        /*
         * creates instances of BitmapFont and fontImage
         */
        public BitmapFont( Mid m )
        {
                // The midlet reference and the image are static and shared by every instance, and
                // each new instance overwrites the midlet reference.
                midlet = m;
                // The image is loaded only once and later instances reuse it; if loading fails the
                // trace is printed and fontImage stays null, so the next construction tries again.
                if ( null == fontImage )
                try
                {
                        fontImage = Image.createImage( "/txt.png" );
                }
                catch ( IOException ioe )
                {
                        ioe.printStackTrace();
                }
        }

        
        /*
         * draws a single line text
         * parameters: text, x, y, maxwidth, align, useRealFont
         * and returns drawn text width
         */
        public static int drawText( Graphics g, String text, int x, int y, int maxwidth, int align, boolean useRealFont )
        {
                // save clip
                int oldClipX = g.getClipX();
                int oldClipY = g.getClipY();
                int oldClipW = g.getClipWidth();
                int oldClipH = g.getClipHeight();

                // Glyphs are drawn one pixel above the requested y.
                y -= 1;
                
                // A null text draws nothing but still gets the alignment shift, since textWidth of
                // an empty string is 0.
                if ( null == text ) text = "";
                
                // for each char
                int charX = x;
                // RIGHT moves the start so the text ends at x + maxwidth, and HCENTER moves it by
                // half the spare space; e.g. maxwidth 40 and text width 8 give a shift of 16. Text
                // wider than maxwidth gives a negative shift.
                if ( 0 != ( Graphics.RIGHT & align ) )
                        charX += maxwidth - textWidth( text );
                else if ( 0 != ( Graphics.HCENTER & align ) )
                        charX += ( maxwidth - textWidth( text ) ) >> 1;
                for ( int ix = 0; ix < text.length(); ix++ )
                {
                        char ch = text.charAt( ix );
                        // Characters the font lacks, control characters among them, are drawn as a
                        // space.
                        if ( charIndex( ch ) < 0 ) ch = ' ';
                        int  cix = charIndex( ch );
                        int charWidth = charWidth( ch );
                        short[] cxArray;
                        int charRow;

                        // Lowercase letters also take this branch, since they lie above 'A' and
                        // share the uppercase indices.
                        if ( ch >= 'A' )
                        {
                                cxArray = upperOffsets;
                                charRow = 1;
                        }
                        else
                        {
                                cxArray = lowerOffsets;
                                charRow = 0;
                        }
                        
                        // The saved clip is restored before each narrowing because clipRect only
                        // intersects; without it each glyph cell would be intersected with the
                        // previous one and later glyphs would not show.
                        g.setClip( oldClipX, oldClipY, oldClipW, oldClipH );
                        g.clipRect( charX, y, charWidth, 8 );
                        // Shifting the whole image left by the glyph's offset and up by its row
                        // height puts that glyph at charX, y, and the clip hides the rest of the
                        // image.
                        g.drawImage( fontImage, charX - cxArray[ cix ], y - charRow * 8, Graphics.LEFT | Graphics.TOP );
                        // Neighbouring glyphs overlap by one column, which matches the advance
                        // that textWidth sums.
                        charX += charWidth - 1;
                }
                g.setClip( oldClipX, oldClipY, oldClipW, oldClipH );
                // The result includes the alignment shift, so right-aligned text returns maxwidth
                // rather than its own width.
                return charX - x;
        }
        
        
        /*
         * draws a multiline text
         * parameters: text, x, y, width, align, useRealFont
         * and returns drawn text height
         */
        public static int drawWrappedText( Graphics g, String text, int x, int y, int width, int align, boolean useRealFont )
        {
                // text must not be null here. All lines are split first and then drawn downward
                // from y, each at the same x.
                Vector lines = new Vector();
                int lineWidth = 0;
                int lineStart = 0;
                for ( int ix = 0; ix < text.length(); ix++ )
                {
                        char ch = text.charAt( ix );
                        if ( '\n' == ch )
                        {
                                lines.addElement( text.substring( lineStart, ix ) );
                                lineStart = ix + 1;
                                lineWidth = 0;
                        }
                        else
                        {
                                // A glyph is counted at its full width here, which is one more
                                // than the advance drawText uses.
                                lineWidth += useRealFont ? g.getFont().charWidth( ch ) : charWidth( ch );
                                if ( lineWidth > width )
                                {
                                        int ixBak = ix;
                                        // Walks back from the overflowing character to the last
                                        // space after lineStart; the line ends before that space
                                        // and the next line starts after it, so the space is
                                        // dropped.
                                        while ( ' ' != ch )
                                        {
                                                ix--;
                                                ch = text.charAt( ix );
                                                if ( ix <= lineStart )
                                                {
                                                        ix = ixBak - 1; // no space: break the word before the character that overflowed
                                                        break;
                                                }
                                        }
                                        lines.addElement( text.substring( lineStart, ' ' == text.charAt( ix ) ? ix : ix + 1 ) );
                                        // The loop's ix++ then resumes at lineStart, so the
                                        // characters after the break are measured again from a
                                        // width of 0.
                                        lineStart = ix + 1;
                                        lineWidth = 0;
                                }
                        }
                        // The last character closes the final line, so a text ending in '\n' adds
                        // one empty line, and an empty text adds no line and returns 0.
                        if ( ix >= text.length() - 1 )
                        {
                                lines.addElement( text.substring( lineStart, ix + 1 ) );
                        }
                }
                
                Enumeration e = lines.elements();
                int currentX = x;
                int currentY = y;
                
                while ( e.hasMoreElements() )
                {
                        String s = (String) e.nextElement();
                        // The device font anchors at the given point, so x moves to the box's
                        // right edge or centre to match the anchor in align; e.g. width 100 with
                        // HCENTER anchors at x + 50.
                        if ( useRealFont )
                                g.drawString( s, currentX + ( 0 != ( Graphics.RIGHT & align ) ? width
                                                : 0 != ( Graphics.HCENTER & align ) ? width >> 1 : 0 ), currentY, align );
                        else
                                drawText( g, s, currentX, currentY, width, align, false );
                        // Device-font lines overlap by one pixel, and bitmap lines step by the
                        // 8-pixel glyph height, so the result is the line count times that step.
                        currentY += useRealFont ? g.getFont().getHeight() - 1 : 8;
                }
                return currentY - y;
        }
        
        
        /*
         * returns the text width in the bitmap font
         */
        public static int textWidth( String text )
        {
                int width = 0;
                for ( int i = 0; i < text.length(); i++ )
                {
                        // Each character adds its width minus the one overlapped column; e.g. "AB"
                        // gives (5 - 1) + (5 - 1) = 8.
                        width += charWidth( text.charAt( i ) ) - 1;
                }
                return width;
        }
        
        
        /*
         * returns character index in lowerOffsets and upperOffsets arrays, or -1 for a character the font lacks
         */
        public static int charIndex( char ch )
        {
                // The accepted ranges are ' ' to '?', 'A' to 'Z' and 'a' to 'z'. Characters below
                // ' ' pass this test but get a negative index from the last line, e.g. a tab gives
                // 9 - 32 = -23, which callers treat as missing.
                if ( ch > 'z' || ( ch > 'Z' && ch < 'a' ) || ( ch > '?' && ch < 'A' ) ) return -1;
                if ( ch >= 'a' ) return ch - 'a';
                if ( ch >= 'A' ) return ch - 'A';
                return ch - ' ';
        }
        
        
        /*
         * returns character logical width
         */
        private static int charWidth( char ch )
        {
                if ( charIndex( ch ) < 0 ) ch = ' ';
                int cix = charIndex( ch );
                short[] cxArray = ( ch >= 'A' ) ? upperOffsets : lowerOffsets;
                // Adjacent offsets bound each glyph, so each table has one more entry than it has
                // glyphs; e.g. 'I' at index 8 is 43 - 40 = 3 wide. Equal neighbouring entries give
                // a zero-width glyph.
                return cxArray[ cix + 1 ] - cxArray[ cix ];
        }
        
        
        /*
         * draws the panel and boundary and image at bottom right corner
         * parameters: graphics, x, y, width, height, fillColor, image
         */
        public static void drawPanel( Graphics g, int x, int y, int w, int h, int fillColor, Image image )
        {
                // Drawing uses panel-relative coordinates, so the frame lies outside 0..w and 0..h
                // and only the fill covers the content area.
                g.translate( x, y );
                g.setColor( 0 );
                // Three rounded rectangles, each one pixel smaller than the last, leave a black, a
                // white and a grey one-pixel ring around the fill.
                g.fillRoundRect( -3, -3, w + 6, h + 6, 4, 4 );
                g.setColor( 0xFFFFFF );
                g.fillRoundRect( -2, -2, w + 4, h + 4, 4, 4 );
                g.setColor( 0x808080 );
                g.fillRoundRect( -1, -1, w + 2, h + 2, 4, 4 );
                g.setColor( fillColor );
                g.fillRect( 0, 0, w, h );
                // The image sits flush against the bottom-right corner of the fill area.
                if ( null != image )
                        g.drawImage( image, w - image.getWidth(), h - image.getHeight(), Graphics.LEFT | Graphics.TOP );
                // Undoing the translation leaves the caller's origin unchanged.
                g.translate( -x, -y );
        }
}
