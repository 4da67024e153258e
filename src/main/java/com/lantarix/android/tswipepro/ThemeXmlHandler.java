/*
 * Collects keyboard theme settings from a SAX parse of a theme XML document into public fields
 * that callers read once parsing ends. startElement and endElement raise and lower one boolean
 * flag per recognised element name. characters then routes each text chunk by pairing an enclosing
 * section flag (background, key-background, mod-key-background, symbols, colors) with a leaf flag
 * set inside it. Text under image, the key-background leaves and the symbol leaves is stored as
 * given, while colour leaves go through ParseColor into packed ARGB ints. Elements with any other
 * name leave every flag unchanged.
 */
package com.lantarix.android.tswipepro;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ThemeXmlHandler extends DefaultHandler {
    /**
     * Each flag is true from the start event to the end event of the element with the matching
     * name. Section flags and leaf flags are independent, so normal and pressed are shared by
     * key-background and mod-key-background and are told apart only by which section flag is also
     * set.
     */
    private boolean backgroundTag = false;
    private boolean keyBackgroundTag = false;
    private boolean modKeyBackgroundTag = false;
    private boolean symbolsTag = false;
    private boolean colorsTag = false;
    private boolean imageTag = false;
    private boolean colorTopTag = false;
    private boolean colorBottomTag = false;
    private boolean normalTag = false;
    private boolean pressedTag = false;
    private boolean normalOffTag = false;
    private boolean pressedOffTag = false;
    private boolean normalOnTag = false;
    private boolean pressedOnTag = false;
    private boolean deleteTag = false;
    private boolean returnTag = false;
    private boolean searchTag = false;
    private boolean shiftTag = false;
    private boolean shiftLockedTag = false;
    private boolean spaceTag = false;
    private boolean micTag = false;
    private boolean labelTag = false;
    private boolean altLabelTag = false;
    private boolean modLabelTag = false;
    private boolean shadowTag = false;
    private boolean altShadowTag = false;
    private boolean modShadowTag = false;
    
    /**
     * Results start as an empty string or 0 and stay so when the theme omits the element; string
     * fields hold the element text unchanged, with no trimming.
     */
    public String background_image = "";
    /**
     * Colour fields hold the packed ARGB value from ParseColor, or 0 when the text could not be
     * parsed.
     */
    public int background_color_top = 0;
    public int background_color_bottom = 0;
    public String key_background_normal = "";
    public String key_background_pressed = "";
    public String mod_key_background_normal = "";
    public String mod_key_background_pressed = "";
    public String mod_key_background_normal_off = "";
    public String mod_key_background_pressed_off = "";
    public String mod_key_background_normal_on = "";
    public String mod_key_background_pressed_on = "";
    public String symbols_delete = "";
    public String symbols_return = "";
    public String symbols_search = "";
    public String symbols_shift = "";
    public String symbols_shift_locked = "";
    public String symbols_space = "";
    public String symbols_mic = "";
    public int colors_label = 0;
    public int colors_alt_label = 0;
    public int colors_mod_label = 0;
    public int colors_shadow = 0;
    public int colors_alt_shadow = 0;
    public int colors_mod_shadow = 0;
    
    /**
     * Nothing is reset here, so a handler used for a second document keeps every field that the
     * second document does not set.
     */
    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }
 
    // Event Handlers
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // Matching uses localName, which SAX fills only when the parser is namespace-aware; qName
        // is not consulted.
        if (localName.equals("background")) {
            backgroundTag = true;
        } else if (localName.equals("key-background")) {
            keyBackgroundTag = true;
        } else if (localName.equals("mod-key-background")) {
            modKeyBackgroundTag = true;
        } else if (localName.equals("symbols")) {
            symbolsTag = true;
        } else if (localName.equals("colors")) {
            colorsTag = true;
        } else if (localName.equals("image")) {
            imageTag = true;
        } else if (localName.equals("color-top")) {
            colorTopTag = true;
        } else if (localName.equals("color-bottom")) {
            colorBottomTag = true;
        } else if (localName.equals("normal")) {
            normalTag = true;
        } else if (localName.equals("pressed")) {
            pressedTag = true;
        } else if (localName.equals("normal-off")) {
            normalOffTag = true;
        } else if (localName.equals("pressed-off")) {
            pressedOffTag = true;
        } else if (localName.equals("normal-on")) {
            normalOnTag = true;
        } else if (localName.equals("pressed-on")) {
            pressedOnTag = true;
        } else if (localName.equals("delete")) {
            deleteTag = true;
        } else if (localName.equals("return")) {
            returnTag = true;
        } else if (localName.equals("search")) {
            searchTag = true;
        } else if (localName.equals("shift")) {
            shiftTag = true;
        } else if (localName.equals("shift-locked")) {
            shiftLockedTag = true;
        } else if (localName.equals("space")) {
            spaceTag = true;
        } else if (localName.equals("mic")) {
            micTag = true;
        } else if (localName.equals("label")) {
            labelTag = true;
        } else if (localName.equals("alt-label")) {
            altLabelTag = true;
        } else if (localName.equals("mod-label")) {
            modLabelTag = true;
        } else if (localName.equals("shadow")) {
            shadowTag = true;
        } else if (localName.equals("alt-shadow")) {
            altShadowTag = true;
        } else if (localName.equals("mod-shadow")) {
            modShadowTag = true;
        }
    }
  
    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Mirrors startElement so a flag drops as soon as its element closes; this keeps
        // whitespace between sibling elements from being written into the field of the leaf that
        // just ended.
        if (localName.equals("background")) {
            backgroundTag = false;
        } else if (localName.equals("key-background")) {
            keyBackgroundTag = false;
        } else if (localName.equals("mod-key-background")) {
            modKeyBackgroundTag = false;
        } else if (localName.equals("symbols")) {
            symbolsTag = false;
        } else if (localName.equals("colors")) {
            colorsTag = false;
        } else if (localName.equals("image")) {
            imageTag = false;
        } else if (localName.equals("color-top")) {
            colorTopTag = false;
        } else if (localName.equals("color-bottom")) {
            colorBottomTag = false;
        } else if (localName.equals("normal")) {
            normalTag = false;
        } else if (localName.equals("pressed")) {
            pressedTag = false;
        } else if (localName.equals("normal-off")) {
            normalOffTag = false;
        } else if (localName.equals("pressed-off")) {
            pressedOffTag = false;
        } else if (localName.equals("normal-on")) {
            normalOnTag = false;
        } else if (localName.equals("pressed-on")) {
            pressedOnTag = false;
        } else if (localName.equals("delete")) {
            deleteTag = false;
        } else if (localName.equals("return")) {
            returnTag = false;
        } else if (localName.equals("search")) {
            searchTag = false;
        } else if (localName.equals("shift")) {
            shiftTag = false;
        } else if (localName.equals("shift-locked")) {
            shiftLockedTag = false;
        } else if (localName.equals("space")) {
            spaceTag = false;
        } else if (localName.equals("mic")) {
            micTag = false;
        } else if (localName.equals("label")) {
            labelTag = false;
        } else if (localName.equals("alt-label")) {
            altLabelTag = false;
        } else if (localName.equals("mod-label")) {
            modLabelTag = false;
        } else if (localName.equals("shadow")) {
            shadowTag = false;
        } else if (localName.equals("alt-shadow")) {
            altShadowTag = false;
        } else if (localName.equals("mod-shadow")) {
            modShadowTag = false;
        }
    }
  
    /**
     * Returns a packed ARGB int. A leading '#' selects hex: nine characters give alpha, red, green
     * and blue pairs, and seven give red, green and blue with alpha forced to 0xff. Any other text
     * is read as a signed decimal int. Bad digits or null text end in the catch and yield 0.
     */
    private int ParseColor(String color) {
        int ret = 0;
        try {
            int a = 0;
            int r = 0;
            int g = 0;
            int b = 0;
            // indexOf == 0 means '#' is the first character; a '#' further in sends the text to
            // the decimal branch, which throws and yields 0.
            if (color.indexOf('#') == 0) {
                // A '#' form of any other length leaves all four channels at 0, so the result is
                // 0.
                if (color.length() == 9) {
                    a = Integer.parseInt(color.substring(1, 3), 16);
                    r = Integer.parseInt(color.substring(3, 5), 16);
                    g = Integer.parseInt(color.substring(5, 7), 16);
                    b = Integer.parseInt(color.substring(7, 9), 16);
                } else if (color.length() == 7) {
                    a = 0xff;
                    r = Integer.parseInt(color.substring(1, 3), 16);
                    g = Integer.parseInt(color.substring(3, 5), 16);
                    b = Integer.parseInt(color.substring(5, 7), 16);
                }
                // Example: "#80FF0000" gives 0x80 << 24 | 0xFF << 16 = 0x80FF0000, and "#00FF00"
                // gives 0xFF00FF00; any alpha of 0x80 or more sets the sign bit, so the int is
                // negative.
                ret = (a << 24) | (r << 16) | (g << 8) | b;
            } else {
                // The decimal form takes the packed value as is, e.g. "-16777216" is 0xFF000000,
                // opaque black.
                ret = Integer.parseInt(color);
            }
        } catch (Exception ex) {
        }
        return ret;
    }
    
    @Override
    public void characters(char[] ch, int start, int length) {
        // Each call assigns the chunk it receives to the target field rather than appending. Text
        // is kept only when a section flag and one of that section's leaf flags are both set.
        String s = new String(ch, start, length);
        // Sections are tested in a fixed order, so if two section flags were set at once the
        // earlier branch wins and the later one gets nothing.
        if (backgroundTag) {
            if (imageTag) {
                background_image = s;
            } else if (colorTopTag) {
                background_color_top = ParseColor(s);
            } else if (colorBottomTag) {
                background_color_bottom = ParseColor(s);
            }
        } else if (keyBackgroundTag) {
            if (normalTag) {
                key_background_normal = s;
            } else if (pressedTag) {
                key_background_pressed = s;
            }
        } else if (modKeyBackgroundTag) {
            if (normalTag) {
                mod_key_background_normal = s;
            } else if (pressedTag) {
                mod_key_background_pressed = s;
            } else if (normalOffTag) {
                mod_key_background_normal_off = s;
            } else if (pressedOffTag) {
                mod_key_background_pressed_off = s;
            } else if (normalOnTag) {
                mod_key_background_normal_on = s;
            } else if (pressedOnTag) {
                mod_key_background_pressed_on = s;
            }
        } else if (symbolsTag) {
            if (deleteTag) {
                symbols_delete = s;
            } else if (returnTag) {
                symbols_return = s;
            } else if (searchTag) {
                symbols_search = s;
            } else if (shiftTag) {
                symbols_shift = s;
            } else if (shiftLockedTag) {
                symbols_shift_locked = s;
            } else if (spaceTag) {
                symbols_space = s;
            } else if (micTag) {
                symbols_mic = s;
            }
        } else if (colorsTag) {
            // Every leaf under colors goes through ParseColor, so text that fails to parse stores
            // 0 rather than keeping an earlier value.
            if (labelTag) {
                colors_label = ParseColor(s);
            } else if (altLabelTag) {
                colors_alt_label = ParseColor(s);
            } else if (modLabelTag) {
                colors_mod_label = ParseColor(s);
            } else if (shadowTag) {
                colors_shadow = ParseColor(s);
            } else if (altShadowTag) {
                colors_alt_shadow = ParseColor(s);
            } else if (modShadowTag) {
                colors_mod_shadow = ParseColor(s);
            }
        }
    }
}
