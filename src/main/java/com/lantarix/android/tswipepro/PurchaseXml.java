/*
 * Reads a purchase result from XML of the form purchase/product_id and purchase/status, keeping
 * the text found in each element. isSuccess then checks that the parsed product matches the one
 * expected and that the status is exactly "success". Both values start as empty strings and are
 * only ever overwritten, so parsing a reply that lacks a field keeps the earlier value.
 */
package com.lantarix.android.tswipepro;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PurchaseXml
{
    static final String TAG = "com.lantarix.android.tswipepro.PurchaseXml";

    private static final String TAG_PURCHASE = "purchase";
    private static final String TAG_PRODUCT_ID = "product_id";
    private static final String TAG_STATUS = "status";
    
    private String m_ProductId = "";
    private String m_Status = "";

    public PurchaseXml()
    {
    }
    
    /**
     * Both parts are case-sensitive, so "Success" or a different product id fails; a null
     * productId returns false.
     */
    public boolean isSuccess(String productId)
    {
        return m_ProductId.equals(productId) && m_Status.equals("success");
    }
    
    public String getProductId()
    {
        return m_ProductId;
    }
    
    public String getStatus()
    {
        return m_Status;
    }
    
    /**
     * Flags track which element is open. product_id and status are recognised only inside
     * purchase, and tag names match in any letter case. Returns false only when an exception is
     * caught, such as from malformed XML. Otherwise it returns true even when no purchase element
     * was found, so callers still need isSuccess.
     */
    public boolean parseXML(InputStream is)
    {
        try
        {
            boolean success = true;
            int eventCode;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            
            XmlPullParser parser = factory.newPullParser();
            
            boolean in_purchase = false;
            boolean in_product_id = false;
            boolean in_status = false;
            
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
                    if (in_purchase)
                    {
                        if (TAG_PRODUCT_ID.equalsIgnoreCase(tag))
                        {
                            in_product_id = true;
                        }
                        else if (TAG_STATUS.equalsIgnoreCase(tag))
                        {
                            in_status = true;
                        }
                    }
                    else if (TAG_PURCHASE.equalsIgnoreCase(tag))
                    {
                        in_purchase = true;
                    }
                }
                else if (eventCode == XmlPullParser.TEXT)
                {
                    // An empty element gives no TEXT event, so its field keeps its earlier value.
                    String text = parser.getText();
                    
                    // Whitespace between elements also arrives here but is ignored unless a field
                    // flag is open.
                    if (in_product_id)
                    {
                        m_ProductId = text;
                    }
                    else if (in_status)
                    {
                        m_Status = text;
                    }
                }
                else if (eventCode == XmlPullParser.END_TAG)
                {
                    // A flag is cleared only by its own closing tag; any other end tag falls
                    // through to the next check.
                    if (in_product_id && TAG_PRODUCT_ID.equalsIgnoreCase(tag))
                    {
                        in_product_id = false;
                    }
                    else if (in_status && TAG_STATUS.equalsIgnoreCase(tag))
                    {
                        in_status = false;
                    }
                    else if (in_purchase && TAG_PURCHASE.equalsIgnoreCase(tag))
                    {
                        in_purchase = false;
                    }
                }
            }
            
            bis.close();
            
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
