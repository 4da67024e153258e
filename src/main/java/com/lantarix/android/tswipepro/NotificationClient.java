/*
 * Fetches notification messages from a server with an HTTP POST, parses the XML reply into
 * NotificationMessage objects and keeps them in a list that can be saved to or loaded from a
 * DatabaseManager. request sends the device model, passes the response stream to parseXML and
 * restores the previous list if parsing fails. A message counts as new when its begin time is
 * later than the threshold given to setMinBeginDT. The count is recomputed after every successful
 * request, every load and every threshold change. Only messages with every field filled survive
 * parsing.
 */
package com.lantarix.android.tswipepro;

import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NotificationClient
{
    static final String TAG = "com.lantarix.android.tswipepro.NotificationClient";

    private static final String TAG_NOTIFICATIONS = "Notifications";
    private static final String TAG_NOTIFICATION = "Notification";
    private static final String TAG_ID = "Id";
    private static final String TAG_BEGIN_DT = "BeginDT";
    private static final String TAG_END_DT = "EndDT";
    private static final String TAG_TITLE = "Title";
    private static final String TAG_MESSAGE = "Message";
    
    /**
     * One notification as read from the XML or the database; each parse method fills one field
     * from the parser's current TEXT event.
     */
    public static class NotificationMessage
    {
        /**
         * Track id; 0 means missing and makes isEmpty true.
         */
        private int m_nTrackId = 0;
        /**
         * Begin and end times are in epoch milliseconds; 0 means missing or unparseable.
         */
        private long m_nBeginDT = 0;
        private long m_nEndDT = 0;
        private String m_Title = null;
        private String m_Message = null;
        
        public int getTrackId()
        {
            return m_nTrackId;
        }
        
        public long getBeginDT()
        {
            return m_nBeginDT;
        }
        
        public long getEndDT()
        {
            return m_nEndDT;
        }
        
        public String getTitle()
        {
            return m_Title;
        }
        
        public String getMessage()
        {
            return m_Message;
        }
        
        public void setTrackId(int trackId)
        {
            m_nTrackId = trackId;
        }
        
        public void setBeginDT(long beginDT)
        {
            m_nBeginDT = beginDT;
        }
        
        public void setEndDT(long endDT)
        {
            m_nEndDT = endDT;
        }
        
        public void setTitle(String title)
        {
            m_Title = title;
        }
        
        public void setMessage(String message)
        {
            m_Message = message;
        }
        
        /**
         * Reads the current text as "yyyy-MM-dd HH:mm:ss" in the device's default time zone and
         * returns milliseconds since the epoch. Null, empty or unparseable text returns 0, which
         * later makes isEmpty reject the message. A new formatter is built on every call.
         */
        public long parseDT(XmlPullParser parser)
        {
            String strDT = parser.getText();
            if ( (strDT != null) && (strDT.length() > 0) )
            {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try
                {
                    Date datetime = dateFormatter.parse(strDT);
                    return datetime.getTime();
                }
                catch (ParseException e)
                {
                }
            }
            
            return 0;
        }
        
        public void parseId(XmlPullParser parser)
        {
            // The text goes to Global.getIntValue with 0 as its second argument; a resulting id of
            // 0 makes isEmpty reject the message.
            m_nTrackId = Global.getIntValue(parser.getText(), 0);
        }
        
        public void parseBeginDT(XmlPullParser parser)
        {
            m_nBeginDT = parseDT(parser);
        }
        
        public void parseEndDT(XmlPullParser parser)
        {
            m_nEndDT = parseDT(parser);
        }
        
        public void parseTitle(XmlPullParser parser)
        {
            m_Title = parser.getText();
        }
        
        public void parseMessage(XmlPullParser parser)
        {
            m_Message = parser.getText();
        }
        
        /**
         * True when any field is missing: a zero id or timestamp, or a null or empty title or
         * message. parseXML keeps only messages for which this is false, so a notification
         * without, for example, its EndDT is dropped without notice.
         */
        public boolean isEmpty()
        {
            return (m_nTrackId == 0) || (m_nBeginDT == 0) || (m_nEndDT == 0) || (m_Title == null) || (m_Title.length() == 0) || (m_Message == null) || (m_Message.length() == 0);
        }
        
    }
    
    /**
     * Current messages in reply or database order. parseXML clears the list on a Notifications
     * start tag and appends to it as each complete Notification closes.
     */
    private ArrayList<NotificationMessage> m_NotificationMessageList = new ArrayList<NotificationMessage>();
    /**
     * Threshold in epoch milliseconds; a message counts as new only when its begin time is
     * strictly greater. It starts at 0, so any message with a positive begin time counts until a
     * threshold is set.
     */
    private long m_nMinBeginDT = 0;
    private int m_nNewMessageCount = 0;
    
    public NotificationClient()
    {
    }
    
    public int getNewMessageCount()
    {
        return m_nNewMessageCount;
    }
    
    public int getMessageCount()
    {
        return m_NotificationMessageList.size();
    }
    
    public NotificationMessage getMessage(int messageIndex)
    {
        return m_NotificationMessageList.get(messageIndex);
    }
    
    /**
     * Recounts at once, so getNewMessageCount matches the new threshold without another request.
     */
    public void setMinBeginDT(long minBeginDT)
    {
        m_nMinBeginDT = minBeginDT;
        countNewMessage();
    }
    
    /**
     * The comparison is strict, so a message whose begin time equals the threshold is not new.
     * Example: begin times 100, 200 and 300 with a threshold of 200 give a count of 1.
     */
    private void countNewMessage()
    {
        m_nNewMessageCount = 0;
        int notificationMessageCount = m_NotificationMessageList.size();
        for(int notificationMessageIndex=0; notificationMessageIndex<notificationMessageCount; notificationMessageIndex++)
        {
            NotificationMessage notificationMessage = m_NotificationMessageList.get(notificationMessageIndex);
            if (notificationMessage.getBeginDT() > m_nMinBeginDT)
                m_nNewMessageCount++;
        }
    }
    
    /**
     * Pull-parses Notifications/Notification/{Id, BeginDT, EndDT, Title, Message}, using one flag
     * per open element instead of a stack. Tag names match in any letter case, and unknown
     * elements are ignored. The list is emptied as soon as a Notifications element opens, so a
     * parse that later throws leaves it partly filled; request restores it in that case. Returns
     * false only when an exception is caught, including the exception the parser throws on
     * malformed XML.
     */
    private boolean parseXML(InputStream is)
    {
        try
        {
            boolean success = true;
            int eventCode;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            
            XmlPullParser parser = factory.newPullParser();
            
            boolean inNotifications = false;
            boolean inNotification = false;
            boolean inId = false;
            boolean inBeginDT = false;
            boolean inEndDT = false;
            boolean inTitle = false;
            boolean inMessage = false;

            NotificationMessage notificationMessage = null;
            
            BufferedInputStream bis = new BufferedInputStream(is);
            parser.setInput(bis, null);
            for (;;)
            {
                eventCode = parser.next();
                
                if (eventCode == XmlPullParser.END_DOCUMENT)
                    break;
                
                // This is null for TEXT events; the name is compared only on start and end tags.
                String tag = parser.getName();
                
                // Field flags are set only inside a Notification, and a Notification is recognised
                // only inside Notifications, so matching tags elsewhere in the document are
                // ignored.
                if (eventCode == XmlPullParser.START_TAG)
                {
                    if (inNotifications)
                    {
                        if (inNotification)
                        {
                            if (TAG_ID.equalsIgnoreCase(tag))
                            {
                                inId = true;
                            }
                            else if (TAG_BEGIN_DT.equalsIgnoreCase(tag))
                            {
                                inBeginDT = true;
                            }
                            else if (TAG_END_DT.equalsIgnoreCase(tag))
                            {
                                inEndDT = true;
                            }
                            else if (TAG_TITLE.equalsIgnoreCase(tag))
                            {
                                inTitle = true;
                            }
                            else if (TAG_MESSAGE.equalsIgnoreCase(tag))
                            {
                                inMessage = true;
                            }
                        }
                        else if (TAG_NOTIFICATION.equalsIgnoreCase(tag))
                        {
                            inNotification = true;
                            // A fresh object for each Notification, so fields never carry over
                            // from the previous one.
                            notificationMessage = new NotificationMessage();
                        }
                    }
                    else if (TAG_NOTIFICATIONS.equalsIgnoreCase(tag))
                    {
                        inNotifications = true;
                        // Restarting the list here means a second Notifications element in the
                        // same reply replaces the messages of the first.
                        notificationMessage = null;
                        m_NotificationMessageList.clear();
                    }
                }
                else if (eventCode == XmlPullParser.END_TAG)
                {
                    // Each end tag clears only the flag of the field that is open. The
                    // Notification end is checked only when no field flag is set, so a stray end
                    // tag inside a field is ignored.
                    if (inNotifications)
                    {
                        if (inNotification)
                        {
                            if (inId)
                            {
                                if (TAG_ID.equalsIgnoreCase(tag))
                                {
                                    inId = false;
                                }
                            }
                            else if (inBeginDT)
                            {
                                if (TAG_BEGIN_DT.equalsIgnoreCase(tag))
                                {
                                    inBeginDT = false;
                                }
                            }
                            else if (inEndDT)
                            {
                                if (TAG_END_DT.equalsIgnoreCase(tag))
                                {
                                    inEndDT = false;
                                }
                            }
                            else if (inTitle)
                            {
                                if (TAG_TITLE.equalsIgnoreCase(tag))
                                {
                                    inTitle = false;
                                }
                            }
                            else if (inMessage)
                            {
                                if (TAG_MESSAGE.equalsIgnoreCase(tag))
                                {
                                    inMessage = false;
                                }
                            }
                            else if (TAG_NOTIFICATION.equalsIgnoreCase(tag))
                            {
                                // Incomplete messages are dropped here rather than stored with
                                // zero or null fields.
                                if (!notificationMessage.isEmpty())
                                {
                                    m_NotificationMessageList.add(notificationMessage);
                                }
                                inNotification = false;
                            }
                        }
                        else if (TAG_NOTIFICATIONS.equalsIgnoreCase(tag))
                            inNotifications = false;
                    }
                }
                else if (eventCode == XmlPullParser.TEXT)
                {
                    // Whitespace between child elements also arrives as TEXT; it is ignored
                    // because no field flag is set at that point.
                    if (inNotification)
                    {
                        if (notificationMessage != null)
                        {
                            if (inId)
                            {
                                notificationMessage.parseId(parser);
                            }
                            else if (inBeginDT)
                            {
                                notificationMessage.parseBeginDT(parser);
                            }
                            else if (inEndDT)
                            {
                                notificationMessage.parseEndDT(parser);
                            }
                            else if (inTitle)
                            {
                                notificationMessage.parseTitle(parser);
                            }
                            else if (inMessage)
                            {
                                notificationMessage.parseMessage(parser);
                            }
                        }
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
    
    /**
     * Posts the device model as a UTF-8 form field named "model", parses the reply and recounts
     * new messages. Returns false on any network or parse error. After a parse failure the list is
     * put back to its state before the call; a network error leaves the list untouched because
     * parsing never started.
     */
    public boolean request()
    {
        DefaultHttpClient client = new DefaultHttpClient();
        try
        {
            boolean success = false;
            
            HttpPost httppost = new HttpPost("http://notify.example/notification.php");

            List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
            nvps.add(new BasicNameValuePair("model", Build.MODEL));
            
            UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(nvps, "UTF-8");
            
            httppost.setEntity(p_entity);
            
            // Execute HTTP Post Request
            HttpResponse response = client.execute(httppost);
            
            HttpEntity responseEntity = response.getEntity();
            // The snapshot is taken before parsing because parseXML clears the list as soon as a
            // Notifications element opens.
            ArrayList<NotificationMessage> previousList = new ArrayList<NotificationMessage>(m_NotificationMessageList);
            if (!parseXML(responseEntity.getContent()))
            {
                m_NotificationMessageList.clear();
                m_NotificationMessageList.addAll(previousList);
                return false;
            }
            
            countNewMessage();
              
            success = true;
            
            return success;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            // Runs on every path and releases the client's connections, whether the request
            // succeeded, failed or threw.
            client.getConnectionManager().shutdown();
        }
    }
    
    /**
     * Replaces the in-memory list with whatever databaseManager.listNotification adds to it, then
     * recounts against the current threshold.
     */
    public void loadDatabase(DatabaseManager databaseManager)
    {
        m_NotificationMessageList.clear();
        databaseManager.listNotification(m_NotificationMessageList);
        countNewMessage();
    }
    
    /**
     * Clears the stored notifications first, then inserts one row per message in list order, so
     * the stored set is replaced rather than merged.
     */
    public void saveDatabase(DatabaseManager databaseManager)
    {
        databaseManager.clearNotification();
        int notificationMessageCount = m_NotificationMessageList.size();
        for(int notificationMessageIndex=0; notificationMessageIndex<notificationMessageCount; notificationMessageIndex++)
        {
            NotificationMessage notificationMessage = m_NotificationMessageList.get(notificationMessageIndex);
            
            databaseManager.insertNotification(notificationMessage.getTrackId(), notificationMessage.getBeginDT(), notificationMessage.getEndDT(), notificationMessage.getTitle(), notificationMessage.getMessage());
        }
    }
}
