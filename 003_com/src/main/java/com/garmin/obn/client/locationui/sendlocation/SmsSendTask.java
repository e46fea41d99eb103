package com.garmin.obn.client.locationui.sendlocation;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import com.garmin.obn.client.i18n.Resources;

import unnamed.Loadable;
import unnamed.Place;
import unnamed.PoolTask;
import unnamed.ResourceUtil;
import unnamed.ResultCallback;
import unnamed.TextWrap;

/**
 * Sends a place by SMS to one number. The outcome always goes to the callback and is never thrown.
 */
final class SmsSendTask  extends PoolTask  implements Loadable  {

    private String  address;
    private Place  location;
    private String  message;
    private ResultCallback  callback;
    private boolean  running = true;

    SmsSendTask(Place paramLocation, String paramString1, String paramString2, ResultCallback  paramResultCallback)  {
      this.address = ResourceUtil.digitsOnly(paramString1);
      this.location = paramLocation;
      this.message = paramString2;
      this.callback = paramResultCallback;
    }

    public final void reset()  {
       // Only clears the flag read by isReady; run never checks it.
       this.running=false;
    }

    public final boolean isReady()  {
      return this.running;
    }

    public final void load(InputStream paramInputStream)  { }

    public final void run() {
      TextMessage textMessage;
      MessageConnection  localObject2=null;
      try {
        try {
          String str=null;
          str="sms://" +this.address;
          if ((localObject2 = (MessageConnection)Connector.open(str,Connector.WRITE)) == null)    {
            throw new IOException("Could not open a connection");
          }
          textMessage = (TextMessage)((MessageConnection)localObject2).newMessage("text");
          StringBuffer  localObject12=null;
          (localObject12=new StringBuffer(". ")).append(Resources.translate("TXT_SMS_URL_INTRO"));
          localObject12.append(' ');
          // Space left for the intro, name and address in a single 160-character SMS
          int i1 = 160 - localObject12.length() - this.message.length();

          StringBuffer localObject8=null;
          int i2 = TextWrap.appendTruncated(Resources.translate("TXT_SMS_INTRO"), localObject8 = new StringBuffer(), i1, 7) ? 1 : 0;
          // i3 marks where the next part starts, so a separator is inserted before it only when
          // that part was appended. The limits shrink by 1 and 2 to leave room for " " and ", ".
          int i3 = localObject8.length();

          if(TextWrap.appendTruncated(this.location.getName(), localObject8, i1 - 1, 7))  {
              localObject8.insert(i3, ' ');
          }
          i3=localObject8.length();

          // A place without an address fails here and ends in onError.
          if(TextWrap.appendTruncated(this.location.getAddressInfo().getStreetLine(), localObject8, i1 - 2, 7))  {
            localObject8.insert(i3, ", ");
          }
          i3=localObject8.length();
          if(TextWrap.appendTruncated(this.location.getAddressInfo().formatCityLine(), localObject8, i1 - 2, 7))  {
            localObject8.insert(i3, ", ");
          }

          // Final text is intro, name, street, city, then ". ", the URL intro, a space and the
          // message.
          localObject8.append(localObject12);
          localObject8.append(this.message);

          textMessage.setPayloadText(localObject8.toString());
          ((MessageConnection)localObject2).send(textMessage);
          Object localObject1=null;
          localObject1=new StringBuffer();
          String str1=null;
          str1= Resources.translate("TXT_DIRECTIONS_SENT_SUCCESSFULLY");
          ((StringBuffer)localObject1).append(str1).append('.');
          this.callback.onSuccess(((StringBuffer)localObject1).toString());
        } finally {
          // The connection is closed even after a failure; an exception from close also reaches
          // onError.
          if (localObject2 != null) {
            ((Connection)localObject2).close();
          }
        }
      } catch (Exception localException) {
        System.out.println(localException.toString());
        this.callback.onError(localException);
      }
    }
}
