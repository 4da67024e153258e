/*
 * Reads a registration reply in XML. It takes the status, source and key texts from inside a
 * register element. It also sets the m_blThaiHandwritingRecognition flag when a feature element
 * holds "th_handwriting_recognition". The getters expose the parsed values after parseXML runs. If
 * the document ends with any of these elements still open, the status is blanked so that callers
 * see no valid status.
 */
package com.lantarix.android.tswipepro;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RegisterXml
{
    static final String TAG = "com.lantarix.android.tswipepro.KeyXmlHandler";

    private static final String TAG_REGISTER = "register";
    private static final String TAG_STATUS = "status";
    private static final String TAG_SOURCE = "source";
    private static final String TAG_KEY = "key";
    private static final String TAG_FEATURE = "feature";
    
    /**
     * These start empty and are overwritten only by TEXT inside their own element, so values from
     * an earlier parse persist if a later reply omits them.
     */
    private String m_Status = "";
    private String m_Source = "";
    private String m_Key = "";
    /**
     * This is only ever set to true and never reset, so one matching feature in any parse keeps it
     * on for this object.
     */
    private boolean m_blThaiHandwritingRecognition = false;

    public RegisterXml()
    {
    }
    
    public String getStatus()
    {
        return m_Status;
    }
    
    public String getSource()
    {
        return m_Source;
    }
    
    public String getKey()
    {
        return m_Key;
    }
    
    public boolean hasThaiHandwritingRecognition()
    {
        return m_blThaiHandwritingRecognition;
    }
    
    /**
     * Child elements are recognised only after a register start tag; tag names match in any letter
     * case, and unknown tags are ignored. Returns false only when an exception is caught. A
     * document without a register element still returns true, with all fields left as they were.
     */
    public boolean parseXML(InputStream is)
    {
        try
        {
            boolean success = true;
            int eventCode;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            
            XmlPullParser parser = factory.newPullParser();
            
            boolean in_register = false;
            boolean in_status = false;
            boolean in_source = false;
            boolean in_key = false;
            boolean in_feature = false;
            
            BufferedInputStream bis = new BufferedInputStream(is);
            parser.setInput(bis, null);
            for (;;)
            {
                eventCode = parser.next();
                
                if (eventCode == XmlPullParser.END_DOCUMENT)
                    break;
                
                String tag = parser.getName();
                
                if (eventCode == XmlPullParser.START_TAG)
                {
                    if (in_register)
                    {
                        if (TAG_STATUS.equalsIgnoreCase(tag))
                        {
                            in_status = true;
                        }
                        else if (TAG_SOURCE.equalsIgnoreCase(tag))
                        {
                            in_source = true;
                        }
                        else if (TAG_KEY.equalsIgnoreCase(tag))
                        {
                            in_key = true;
                        }
                        else if (TAG_FEATURE.equalsIgnoreCase(tag))
                        {
                            in_feature = true;
                        }
                    }
                    else if (TAG_REGISTER.equalsIgnoreCase(tag))
                    {
                        in_register = true;
                    }
                }
                else if (eventCode == XmlPullParser.TEXT)
                {
                    // Whitespace between elements also lands here but is ignored unless a field
                    // flag is open.
                    String text = parser.getText();
                    
                    // Only the first open flag in this order receives the text; in well-formed
                    // input at most one field is open at a time.
                    if (in_status)
                    {
                        m_Status = text;
                    }
                    else if (in_source)
                    {
                        m_Source = text;
                    }
                    else if (in_key)
                    {
                        m_Key = text;
                    }
                    else if (in_feature)
                    {
                        // Several feature elements may appear; any one that matches, in any letter
                        // case, sets the flag.
                        if (text.equalsIgnoreCase("th_handwriting_recognition"))
                            m_blThaiHandwritingRecognition = true;
                    }
                }
                else if (eventCode == XmlPullParser.END_TAG)
                {
                    // Each flag is cleared only by its own closing tag. The register end tag is
                    // considered only when no child flag matched first.
                    if (in_status && TAG_STATUS.equalsIgnoreCase(tag))
                    {
                        in_status = false;
                    }
                    else if (in_source && TAG_SOURCE.equalsIgnoreCase(tag))
                    {
                        in_source = false;
                    }
                    else if (in_key && TAG_KEY.equalsIgnoreCase(tag))
                    {
                        in_key = false;
                    }
                    else if (in_feature && TAG_FEATURE.equalsIgnoreCase(tag))
                    {
                        in_feature = false;
                    }
                    else if (in_register && TAG_REGISTER.equalsIgnoreCase(tag))
                    {
                        in_register = false;
                    }
                }
            }
            
            bis.close();
            
            // Any flag still true means an element was never closed. The status is then wiped,
            // while the key and source keep what was read, and true is still returned.
            if (in_register || in_status || in_source || in_key || in_feature)
                m_Status = "";  /* invalid key data */
            
            return success;
        }
        catch (Exception e)
        {
            Log.e(TAG, "XML parse error:" + e);
            e.printStackTrace();
            return false;
        }
    }
}
