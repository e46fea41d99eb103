package com.garmin.obn.client.locationui.sendlocation;

import java.io.IOException;
import java.io.InputStream;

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

final class SmsSendTask  extends PoolTask  implements Loadable  {

    private String  address;
    private Place  location;
    private String  message;
    private ResultCallback  callback;
    /**
     * Starts true, so isReady reports true until reset is called.
     */
    private boolean  running = true;

    SmsSendTask(Place location, String address, String message, ResultCallback  callback)  {
      this.address = ResourceUtil.digitsOnly(address);
      this.location = location;
      this.message = message;
      this.callback = callback;
    }

    public final void reset()  {
       this.running=false;
    }

    public final boolean isReady()  {
      return this.running;
    }

    /**
     * No input is read, so loading does nothing.
     */
    public final void load(InputStream in)  { }

    public final void run() {
      TextMessage textMessage;
      MessageConnection  connection=null;
      try {
        try {
          String url="sms://" +this.address;
          // A null connection becomes an IOException, so it reaches onError like any other
          // failure.
          if ((connection = (MessageConnection)Connector.open(url,Connector.WRITE)) == null)    {
            throw new IOException("Could not open a connection");
          }
          textMessage = (TextMessage)connection.newMessage("text");
          StringBuffer  urlIntro=new StringBuffer(". ");
          urlIntro.append(Resources.translate("TXT_SMS_URL_INTRO"));
          urlIntro.append(' ');
          // Space left for the intro, name and address in a single 160-character SMS
          int room = 160 - urlIntro.length() - this.message.length();

          StringBuffer text=new StringBuffer();
          TextWrap.appendTruncated(Resources.translate("TXT_SMS_INTRO"), text, room, 7);
          // partStart marks where the next part starts, so a separator is inserted before it only
          // when that part was appended. The limits shrink by 1 and 2 to leave room for " " and ", ".
          int partStart = text.length();

          if(TextWrap.appendTruncated(this.location.getName(), text, room - 1, 7))  {
              text.insert(partStart, ' ');
          }
          partStart=text.length();

          // A place without address info throws NullPointerException here, which the outer catch
          // passes to onError.
          if(TextWrap.appendTruncated(this.location.getAddressInfo().getStreetLine(), text, room - 2, 7))  {
            text.insert(partStart, ", ");
          }
          partStart=text.length();
          if(TextWrap.appendTruncated(this.location.getAddressInfo().formatCityLine(), text, room - 2, 7))  {
            text.insert(partStart, ", ");
          }

          text.append(urlIntro);
          text.append(this.message);

          textMessage.setPayloadText(text.toString());
          connection.send(textMessage);
          StringBuffer result=new StringBuffer();
          result.append(Resources.translate("TXT_DIRECTIONS_SENT_SUCCESSFULLY")).append('.');
          // onSuccess runs inside the try, before finally closes the connection.
          this.callback.onSuccess(result.toString());
        } finally {
          if (connection != null) {
            connection.close();
          }
        }
      } catch (Exception e) {
        // The exception is printed before the callback receives it. Any failure from opening,
        // building, sending or closing the connection ends up here.
        System.out.println(e.toString());
        this.callback.onError(e);
      }
    }
}
