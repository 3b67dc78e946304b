package com.ibm.voice.server.vc.core;

import java.util.EventListener;
import java.util.Locale;

/**
 * Placeholder for text data. The text data is converted into SSML when
 * combined with SSML or text of other locales. A new SSML document is
 * started when the locale of joined SSML changes.
 */
final class TextOutput extends TTSOutput {
  TextOutput(Locale locale, String data, short bargeinType, EventListener listener) {
    super(TYPE_TEXT, bargeinType, listener, locale, data);
  }

  // Return text data if no SSML, otherwise return a SSML doc
  Object render() {
    String[] msgs = new String[] { (String)data };
    if (joined != null) {
       boolean isSameLang = true;
       boolean isSSML = false;
       StringBuffer msgBody = null;
       for (int i = 0; i < joined.length; i++) {
         // One SSML part anywhere turns the whole result into SSML documents.
         if (joined[i].getType() == TYPE_SSML) isSSML = true;
         if (!joined[i].locale.equals(locale))
           isSameLang = false;
       }
       if (isSSML) {
         Locale currLocale = locale;
         int msgIdx = 0;
         msgBody = SSMLOutput.createSSMLDoc(locale);
         msgBody.append(toMarkup());
         for (int i = 0; i < joined.length; i++) {
           switch (joined[i].getType()) {
           case TYPE_SSML:
             // SSML in the current locale joins the open document. A locale change closes it and
             // starts another, growing the array by one. For example, en text, en SSML, fr SSML
             // yields two documents.
             if (currLocale.equals(joined[i].locale))
               msgBody.append(joined[i].data).append('\n');
             else {
               currLocale = joined[i].locale;
               // close current SSML
               msgBody.append("\n</speak>");
               // add to msgs
               msgs[msgIdx++] = msgBody.toString();
               // increase array size by 1
               String[] tmp = new String[msgIdx + 1];
               System.arraycopy(msgs, 0, tmp, 0, msgIdx);
               msgs = tmp;
               // start new SSML for new locale
               msgBody = SSMLOutput.createSSMLDoc(currLocale);
               msgBody.append(joined[i].data).append('\n');
             }   
             break;
           case TYPE_TEXT:
             // Text stays in the open document whatever its locale; its own xml:lang marks it.
             msgBody.append(((TextOutput)joined[i]).toMarkup());
             break;
           }   
         }   
         msgBody.append("\n</speak>");
         msgs[msgIdx] = msgBody.toString();
       } else {
         // text
         if (isSameLang) {
           // text joined on new line
           msgBody = new StringBuffer(128);
           msgBody.append(data).append('\n');
           for (int i = 0; i < joined.length; i++)
             msgBody.append(joined[i].data).append('\n');
         } else {
           // need SSML so every 's' has the right locale
           msgBody = SSMLOutput.createSSMLDoc(locale);
           msgBody.append(toMarkup());
           for (int i = 0; i < joined.length; i++)
             msgBody.append(((TextOutput)joined[i]).toMarkup());
           msgBody.append("\n</speak>");
         }  
         msgs[0] = msgBody.toString();
       }
    }
    return msgs; 
  }

  String toMarkup() {
    StringBuffer sb = new StringBuffer();
    sb.append("<s xml:lang=").append('"').append(MRCPContext._rfc1766(locale)).append("\">");
    sb.append(data).append("</s>").append('\n');
    return sb.toString();
  }
}
